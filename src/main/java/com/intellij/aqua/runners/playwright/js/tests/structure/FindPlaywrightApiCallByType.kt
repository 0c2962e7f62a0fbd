/*
 * Classifies a JavaScript or TypeScript reference as a Playwright test call by checking whether
 * its declaration, or the source of its type, is one of the PSI elements collected from the `test`
 * definitions in `@playwright/test`. A tree of member-name paths, built from the dotted
 * `methodCall` of each enum entry except DIRECT_CALL, is walked alongside the record type of
 * `test`, and the source elements of matching property signatures are mapped to their entry. The
 * `test` type itself, its call signatures, the return type of `extend` and the `mergeTests` result
 * type map to DIRECT_CALL. The map is cached on the file that declares the `test` type.
 */
package com.intellij.aqua.runners.playwright.js.tests.structure

import com.intellij.javascript.web.js.WebJSResolveUtil
import com.intellij.lang.javascript.navigation.JSDeclarationEvaluator
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.types.JSCompositeFunctionPropertySignatureImpl
import com.intellij.lang.javascript.psi.types.recordImpl.JSDelegatePropertySignature
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.asSafely

/**
 * Keys the cached element-to-API map stored on the file declaring the Playwright test type.
 */
private val KEY: Key<CachedValue<Map<PsiElement, PlaywrightTestCallApi>>> = Key.create(
  "findPlaywrightTestCallApiByType"
)

/**
 * Depends only on the enum entries, so it is built once, on first use.
 */
private val PLAYWRIGHT_TEST_CALL_API_STRUCTURE by lazy {
  createTestApiCallStructure()
}

fun findPlaywrightTestCallApiByType(referenceExpression: JSReferenceExpression): PlaywrightTestCallApi? {
  // If reading the containing file throws for any reason, the lookup gives up with null instead of
  // propagating.
  val referenceFile = try {
    referenceExpression.containingFile
  }
  catch (e: Throwable) {
    return null
  }

  // Resolved relative to the reference's file, so a project without `@playwright/test` in reach
  // yields null here.
  val playwrightTestType = getPlaywrightTestTypeFromDefinitions(referenceFile) ?: return null
  val playwrightTestTypeFile = playwrightTestType.sourceElement?.containingFile ?: return null

  val referenceDeclarations = JSDeclarationEvaluator.GO_TO_DECLARATION.getDeclarations(referenceExpression) ?: return null
  val playwrightTestCallsApiMapping = getCachedPlaywrightTestCallsApiMapping(playwrightTestType, playwrightTestTypeFile)
  // Map keys are navigation elements, so each declaration is converted before lookup, and the
  // first declaration that hits wins.
  for (declaration in referenceDeclarations) {
    val api = playwrightTestCallsApiMapping[declaration.navigationElement]
    if (api != null) {
      return api
    }
  }

  // Fallback for references whose declarations are not mapped, going by where the expression's
  // evaluated type is declared.
  val referenceType = JSResolveUtil.getElementJSType(referenceExpression) ?: return null
  return playwrightTestCallsApiMapping[referenceType.sourceElement]
}

private fun getPlaywrightTestTypeFromDefinitions(scope: PsiElement?): JSType? {
  val testTypeVariable = WebJSResolveUtil.resolveSymbolFromNodeModule(
    scope,
    "@playwright/test",
    PlaywrightModuleApi.TEST.identifierName,
    TypeScriptVariable::class.java
  ) ?: return null

  return testTypeVariable.jsType
}

private fun getPlaywrightMergedTestTypeFromDefinitions(scope: PsiElement?): TypeScriptTypeAlias? {
  val mergedTestFunction = WebJSResolveUtil.resolveSymbolFromNodeModule(
    scope,
    "@playwright/test",
    PlaywrightModuleApi.MERGE_TESTS.identifierName,
    TypeScriptFunction::class.java
  ) ?: return null

  // Reads the name of the declared return type of `mergeTests` and resolves that name as a type
  // alias in the same module.
  val returnQualifiedTypeName = (mergedTestFunction.returnType?.sourceElement as? TypeScriptSingleType)?.qualifiedTypeName ?: return null
  return WebJSResolveUtil.resolveSymbolFromNodeModule(
    scope,
    "@playwright/test",
    returnQualifiedTypeName,
    TypeScriptTypeAlias::class.java
  )
}

private fun getCachedPlaywrightTestCallsApiMapping(playwrightTestType: JSType, playwrightTestTypeFile: PsiFile): Map<PsiElement, PlaywrightTestCallApi> {
  // The map is recomputed after any PSI modification; the passed `playwrightTestType` is used only
  // when a value is computed.
  return CachedValuesManager.getCachedValue(playwrightTestTypeFile, KEY) {
    val map = createPlaywrightTestCallsApiMapping(playwrightTestType)
    CachedValueProvider.Result.create(map, PsiModificationTracker.MODIFICATION_COUNT)
  }
}

private fun createPlaywrightTestCallsApiMapping(playwrightTestType: JSType): Map<PsiElement, PlaywrightTestCallApi> {
  val testCallApiMapping = mutableMapOf<PsiElement, PlaywrightTestCallApi>()

  // in the case of "merged tests"
  getPlaywrightMergedTestTypeFromDefinitions(playwrightTestType.sourceElement?.containingFile)?.let { mergedTestType ->
    mergedTestType.typeDeclaration?.navigationElement?.let {
      // Objects returned by `mergeTests` are themselves test objects, so calling them counts as a
      // direct call.
      testCallApiMapping[it] = PlaywrightTestCallApi.DIRECT_CALL
    }
  }

  playwrightTestType.sourceElement?.let {
    testCallApiMapping[it] = PlaywrightTestCallApi.DIRECT_CALL
  }

  val playwrightRecordType = playwrightTestType.asRecordType()
  for (callSignature in playwrightRecordType.callSignatures) {
    callSignature.functionType.sourceElement?.let {
      testCallApiMapping[it] = PlaywrightTestCallApi.DIRECT_CALL
    }
  }
  // `test.extend` returns a new test object, so the declared return type of `extend` is treated
  // like `test` itself.
  playwrightRecordType.findPropertySignature("extend")?.jsType?.asSafely<JSFunctionType>()?.returnType?.sourceElement?.let {
    testCallApiMapping[it] = PlaywrightTestCallApi.DIRECT_CALL
  }
  walkPlaywrightTestTypeLevel(
    playwrightTestType,
    PLAYWRIGHT_TEST_CALL_API_STRUCTURE,
    testCallApiMapping
  )

  return testCallApiMapping
}

/**
 * For an entry with methodCall "describe.only", the split gives ["describe", "only"], nodes
 * root→describe→only are created or reused, and the entry is stored on the "only" node.
 */
private fun createTestApiCallStructure(): TestCallApiNode {
  val rootTestCallApiNode = TestCallApiNode()
  PlaywrightTestCallApi.entries.forEach { testCallApi ->
    if (testCallApi != PlaywrightTestCallApi.DIRECT_CALL) {
      val methodCall = testCallApi.methodCall
      val methodCallMembers = methodCall.split(".")
      val lastMethodCallMember = methodCallMembers.last()

      var currentNode = rootTestCallApiNode
      for (methodCallMember in methodCallMembers) {
        var methodCallMemberNode = currentNode.findChild(methodCallMember)
        if (methodCallMemberNode == null) {
          methodCallMemberNode = TestCallApiNode()
          currentNode.addChildren(methodCallMember, methodCallMemberNode)
        }

        // Compared by name, not position, so every node on the path whose name equals the last
        // segment gets this entry.
        if (methodCallMember == lastMethodCallMember) {
          methodCallMemberNode.testCallApi = testCallApi
        }
        currentNode = methodCallMemberNode
      }
    }
  }

  return rootTestCallApiNode
}

/**
 * Recursively matches each child name of the tree node against property signatures of the current
 * type's record form, recording mappings as it goes.
 */
private fun walkPlaywrightTestTypeLevel(
  playwrightTestTypeLevel: JSType,
  testCallApiNode: TestCallApiNode,
  testCallApiMapping: MutableMap<PsiElement, PlaywrightTestCallApi>
) {
  val testTypeLevelRecordType = playwrightTestTypeLevel.asRecordType()

  testCallApiNode.childrenWithNames.forEach { (currentTestCallApiName, childTestCallApiNode) ->
    val testTypePropertySignature = testTypeLevelRecordType.findPropertySignature(currentTestCallApiName) ?: return@forEach

    val testCallApi = childTestCallApiNode.testCallApi
    if (testCallApi != null) {
      // Several declarations merged into one signature each map to the same entry, so a reference
      // resolving to any of them matches.
      if (testTypePropertySignature is JSCompositeFunctionPropertySignatureImpl) {
        testTypePropertySignature.memberSource.allSourceElements.forEach { sourceElement ->
          testCallApiMapping[sourceElement] = testCallApi
        }
      }
      else if (
        testTypePropertySignature is JSDelegatePropertySignature ||
        testTypePropertySignature is TypeScriptPropertySignature
      ) {
        // For a property whose type is an object type literal, the literal and each of its call
        // signatures are mapped, so calls resolving to an individual signature still match.
        val objectSourceElement = testTypePropertySignature.jsType?.sourceElement as? TypeScriptObjectType
        if (objectSourceElement != null) {
          testCallApiMapping[objectSourceElement] = testCallApi

          objectSourceElement.typeMembers.forEach { typeMember ->
            if (typeMember is TypeScriptCallSignature) {
              testCallApiMapping[typeMember.navigationElement] = testCallApi
            }
          }
        }

        if (testTypePropertySignature is TypeScriptPropertySignature) {
          // Also maps the declaration of the property's type, covering references that resolve
          // through that type.
          val propertySignatureTypeDeclaration = testTypePropertySignature.typeDeclaration
          propertySignatureTypeDeclaration?.navigationElement?.also {
            testCallApiMapping[it] = testCallApi
          }
        }
      }
    }

    // Descends with the property's type only while the tree holds longer paths below this name,
    // e.g. from "describe" into "describe.only".
    if (childTestCallApiNode.hasChildren()) {
      val propertyType = testTypePropertySignature.jsType ?: return@forEach
      walkPlaywrightTestTypeLevel(propertyType, childTestCallApiNode, testCallApiMapping)
    }
  }
}
