// Stand-in for the host platform: extension points and the plug-in descriptor they are read from.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = PluginDescriptor.extensions(name).map { PluginDescriptor.instance(it) as T }

  fun getExtensions(): Array<Any> = extensionList.toTypedArray<Any>()

  fun <V : T> findExtension(cls: Class<V>): V? = extensionList.firstNotNullOfOrNull { if (cls.isInstance(it)) cls.cast(it) else null }

  fun <V : T> findExtensionOrFail(cls: Class<V>): V = findExtension(cls) ?: throw IllegalStateException("No extension $cls in $name")

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

/** The host's reading of `META-INF/plugin.xml`. */
object PluginDescriptor {
  class Bean(val tag: String, val element: Element) {
    operator fun get(attribute: String): String? = element.getAttribute(attribute).takeIf { element.hasAttribute(attribute) }

    val implementationClass: String?
      get() = listOf("implementation", "instance", "implementationClass", "serviceImplementation", "provider", "factoryClass", "class")
        .firstNotNullOfOrNull { get(it) }

    val children: List<Bean>
      get() = (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>().map { Bean(it.tagName, it) }
  }

  private val root: Element by lazy {
    val url = PluginDescriptor::class.java.classLoader.getResource("META-INF/plugin.xml") ?: error("META-INF/plugin.xml not found")
    url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }

  private val instances = ConcurrentHashMap<Element, Any>()

  /** Every element registered for the extension point [qualifiedName] (`defaultExtensionNs` + "." + tag). */
  fun extensions(qualifiedName: String): List<Bean> {
    val ns = qualifiedName.substringBeforeLast('.')
    val tag = qualifiedName.substringAfterLast('.')
    return elements("extensions").filter { it["defaultExtensionNs"] == ns }.flatMap { it.children }.filter { it.tag == tag }
  }

  /** Top-level elements of the descriptor by tag name (`actions`, `extensions`, ...). */
  fun elements(tag: String): List<Bean> = Bean("idea-plugin", root).children.filter { it.tag == tag }

  /** The extension's single instance, created on first request. */
  fun instance(bean: Bean, project: Project? = null): Any =
    instances.computeIfAbsent(bean.element) { instantiate(bean.implementationClass ?: error("No class in <${bean.tag}>"), project) }

  /** Creates [className] as the host does: a Kotlin object, or a constructor taking the project and/or a coroutine scope. */
  fun instantiate(className: String, project: Project?): Any {
    val cls = Class.forName(className, true, PluginDescriptor::class.java.classLoader)
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == cls }
      ?.let { return it.get(null) }
    val scope = { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    for (ctor in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val types = ctor.parameterTypes.toList()
      val args: Array<Any?> = when (types) {
        listOf(Project::class.java, CoroutineScope::class.java) -> if (project != null) arrayOf(project, scope()) else continue
        listOf(Project::class.java) -> if (project != null) arrayOf(project) else continue
        listOf(CoroutineScope::class.java) -> arrayOf(scope())
        emptyList<Class<*>>() -> emptyArray()
        else -> continue
      }
      ctor.isAccessible = true
      return ctor.newInstance(*args)
    }
    error("No usable constructor in $className")
  }
}
