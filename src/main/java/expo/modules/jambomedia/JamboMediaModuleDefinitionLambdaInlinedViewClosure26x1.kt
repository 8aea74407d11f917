package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// region KTypeProvider
public object JamboMediaModuleDefinitionLambdaInlinedViewClosure26x1 : () -> KType {
  override fun invoke(): KType = typeOf<JamboPlayerView>()
}
// endregion
