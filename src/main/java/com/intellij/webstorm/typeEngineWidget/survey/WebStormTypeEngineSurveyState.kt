/*
 * Persists application-level survey state in webstormTypeEngineSurvey.xml. WebStormTypeEngineState
 * holds the stored fields, and WebStormTypeEngineSurveyState is the service that loads and saves
 * them.
 */
package com.intellij.webstorm.typeEngineWidget.survey

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

class WebStormTypeEngineState : BaseState() {
  /** When the service-powered type engine was first used; null until recorded. */
  var firstTrackedUsage by string()
}

@Service(Service.Level.APP)
@State(name = "WebStormTypeEngineSurveyState", storages = [Storage("webstormTypeEngineSurvey.xml")])
class WebStormTypeEngineSurveyState : SimplePersistentStateComponent<WebStormTypeEngineState>(WebStormTypeEngineState()) {
  companion object {
    /**
     * Returns the application service instance, which the platform creates on first request.
     */
    fun getInstance(): WebStormTypeEngineSurveyState = service()
  }
}
