package com.facebook.react.uimanager.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Event class responsible for dispatching a fingerdown on a View.
 */
public class PressInEvent(surfaceId: Int, viewId: Int) :
  Event<PressInEvent>(surfaceId, viewId) {

  /**
   * The "top" prefix is the native-side name; React Native maps it to the JS handler.
   */
  override fun getEventName(): String = EVENT_NAME

  /**
   * A press-in carries no payload, so an empty map is sent.
   */
  override fun getEventData(): WritableMap = Arguments.createMap()

  private companion object {
    private const val EVENT_NAME = "topPressIn"
  }
}
