package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// region KTypeProvider
public object JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x2 : () -> KType {
  override fun invoke(): KType = typeOf<JamboPlayerView>()
}
// endregion
