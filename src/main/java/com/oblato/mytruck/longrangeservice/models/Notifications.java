/*
 * Typed list of Notification objects with no behaviour beyond ArrayList.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.ArrayList;

public class Notifications extends ArrayList<Notification> {

    private static final long serialVersionUID = 4L;

}
