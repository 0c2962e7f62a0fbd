// Stand-in for the host platform: services and persistent state.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

/** Holds state in memory; the host would also save it to the storage named by [State]. */
abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  private var myState: T = initialState
  override fun getState(): T = myState
  override fun loadState(state: T) {
    myState = state
  }
}

/** State object whose properties are declared with [string] and [property]; it counts its modifications. */
abstract class BaseState {
  var modificationCount: Long = 0
    private set

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = property(defaultValue)

  protected fun <V> property(initialValue: V): ReadWriteProperty<BaseState, V> = object : ReadWriteProperty<BaseState, V> {
    private var value = initialValue
    override fun getValue(thisRef: BaseState, property: KProperty<*>): V = value
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: V) {
      if (this.value != value) {
        this.value = value
        modificationCount++
      }
    }
  }
}

/** Creates services on first request: those the descriptor registers, and light `@Service` classes. */
class ServiceContainer(private val project: Project?) {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T> get(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val tag = if (project == null) "applicationService" else "projectService"
    val registered = PluginDescriptor.extensions("com.intellij.$tag")
      .firstOrNull { it["serviceInterface"] == serviceClass.name || (it["serviceInterface"] == null && it["serviceImplementation"] == serviceClass.name) }
    val className = registered?.get("serviceImplementation")
                    ?: serviceClass.name.takeIf { serviceClass.isAnnotationPresent(Service::class.java) }
                    ?: return null
    val instance = PluginDescriptor.instantiate(className, project)
    services[serviceClass] = instance
    return serviceClass.cast(instance)
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
                                             ?: throw serviceNotFoundError(ApplicationManager.getApplication(), T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): RuntimeException =
  RuntimeException("Cannot find service ${serviceClass.name} in $componentManager")

inline fun <reified T : Any> com.intellij.openapi.application.Application.service(): T =
  getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)
