package com.facebook.react.uimanager.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Event class responsible for dispatching the end of a press on a View.
 */
public class PressOutEvent(surfaceId: Int, viewId: Int) :
  Event<PressOutEvent>(surfaceId, viewId) {

  /**
   * Paired with PressInEvent under the same surface and view ids.
   */
  override fun getEventName(): String = EVENT_NAME

  /**
   * A press-out carries no payload, so an empty map is sent.
   */
  override fun getEventData(): WritableMap = Arguments.createMap()

  private companion object {
    private const val EVENT_NAME = "topPressOut"
  }
}
