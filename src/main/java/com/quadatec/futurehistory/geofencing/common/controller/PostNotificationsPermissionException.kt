/*
 * An Exception subclass that only carries the given message.
 */
package com.quadatec.futurehistory.geofencing.common.controller

class PostNotificationsPermissionException(message: String) : Exception(message) {

}
