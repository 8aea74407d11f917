/*
 * Stand-in for Expo's module definition DSL (expo-modules-core is not rebuilt; see AppContext.kt):
 * Name, AsyncFunction (plain and, with functions/Coroutine.kt, suspending), and View with its Props
 * and view functions. Arguments arrive as JS values and are turned into the types that the
 * functions and props take; Records are filled from maps by their @Field names.
 */
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, suspend (List<Any?>) -> Any?>,
  val view: ViewDefinition?,
)

class ViewDefinition(
  val viewClass: Class<out View>,
  val props: Map<String, (View, Any?) -> Unit>,
  val functions: Map<String, (Array<Any?>) -> Any?>,
)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = linkedMapOf<String, suspend (List<Any?>) -> Any?>()
  private var view: ViewDefinition? = null

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) = register(name) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    val t0 = typeOf<P0>()
    register(name) { body(fromJs(it[0], t0) as P0) }
  }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    val t0 = typeOf<P0>()
    val t1 = typeOf<P1>()
    register(name) { body(fromJs(it[0], t0) as P0, fromJs(it[1], t1) as P1) }
  }

  /** Takes its body from an infix call, such as Coroutine. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass.java).apply(block).build()
  }

  @PublishedApi
  internal fun register(name: String, body: suspend (List<Any?>) -> Any?) {
    functions[name] = body
  }

  internal fun build() = ModuleDefinitionData(name, functions, view)
}

class AsyncFunctionBuilder(@PublishedApi internal val module: ModuleDefinitionBuilder, @PublishedApi internal val name: String)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val viewClass: Class<T>) {
  @PublishedApi
  internal val props = linkedMapOf<String, (View, Any?) -> Unit>()
  private val functions = linkedMapOf<String, (Array<Any?>) -> Any?>()

  inline fun <reified P> Prop(name: String, noinline setter: (T, P) -> Unit) {
    val type = typeOf<P>()
    props[name] = { view, value -> setter(view as T, fromJs(value, type) as P) }
  }

  /** A view function: the view comes first in the arguments, then the JS values. */
  fun AsyncFunction(name: String, body: (Array<Any?>) -> Any?) {
    functions[name] = body
  }

  internal fun build() = ViewDefinition(viewClass, props, functions)
}

/** A JS value as the [type] that a function or prop takes. */
fun fromJs(value: Any?, type: KType): Any? =
  fromJs(value, (type.classifier as KClass<*>).javaObjectType).also {
    require(it != null || type.isMarkedNullable) { "A value of type $type is required" }
  }

private fun fromJs(value: Any?, type: Class<*>): Any? =
  when {
    value == null -> null
    type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Long::class.javaObjectType -> (value as Number).toLong()
    type == Float::class.javaObjectType -> (value as Number).toFloat()
    type == Double::class.javaObjectType -> (value as Number).toDouble()
    Record::class.java.isAssignableFrom(type) -> record(type, value as Map<*, *>)
    else -> type.cast(value)
  }

/** A JS null or an absent key leaves the field's default. */
private fun record(type: Class<*>, values: Map<*, *>): Any {
  val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  for (field in type.declaredFields) {
    if (field.getAnnotation(Field::class.java) == null) continue
    val value = fromJs(values[field.name], field.type.kotlin.javaObjectType) ?: continue
    field.isAccessible = true
    field.set(record, value)
  }
  return record
}
