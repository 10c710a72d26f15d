/*
 * Concrete list type of notifications, giving Data a class to match.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.ArrayList;

public class AlarmTriggerNotifications extends ArrayList<AlarmTriggerNotification> {
  private static final long serialVersionUID = 4L;
}
