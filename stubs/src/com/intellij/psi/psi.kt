// Stand-in for the host platform: the PSI manager, giving a plain file element for a virtual file.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

/** A file element with no language-specific tree: the host parses files, the stand-in does not. */
open class PlainPsiFile(private val project: Project, private val file: VirtualFile) : UserDataHolderBase(), PsiFile {
  override fun getProject(): Project = project
  override fun getVirtualFile(): VirtualFile = file
  override fun getText(): String = String(file.contentsToByteArray(), Charsets.UTF_8)
  override fun isValid(): Boolean = file.isValid
  override fun equals(other: Any?): Boolean = other is PlainPsiFile && other.file == file && other.project === project
  override fun hashCode(): Int = file.hashCode()
  override fun toString(): String = "PsiFile:${file.name}"
}

class PsiManager(val project: Project) {
  /**
   * A new element is made on each call, so equality goes by file and project. The platform returns
   * one cached element per file.
   */
  fun findFile(file: VirtualFile): PsiFile? = if (file.isValid && !file.isDirectory) PlainPsiFile(project, file) else null

  fun findDirectory(file: VirtualFile): VirtualFile? = file.takeIf { it.isDirectory }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager =
      project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }

    private val KEY = com.intellij.openapi.util.Key.create<PsiManager>("PsiManager")
  }
}

/** The documents of the project's files, one per file. */
class PsiDocumentManager(val project: Project) {
  private val documents = java.util.concurrent.ConcurrentHashMap<PsiFile, com.intellij.openapi.editor.Document>()

  fun getDocument(file: PsiFile): com.intellij.openapi.editor.Document =
    documents.computeIfAbsent(file) { com.intellij.openapi.editor.Document(it.text.orEmpty()) }

  fun getPsiFile(document: com.intellij.openapi.editor.Document): PsiFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<PsiDocumentManager>("PsiDocumentManager")

    @JvmStatic fun getInstance(project: Project): PsiDocumentManager =
      project.getUserData(KEY) ?: PsiDocumentManager(project).also { project.putUserData(KEY, it) }
  }
}
/** An element other languages can be injected into. */
interface PsiLanguageInjectionHost : PsiElement
