/*
 * Stand-in for Expo's Records (Expo is not rebuilt; see expo/modules/kotlin/AppContext.kt): a JS
 * object fills the fields marked @Field, by their names.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
