/*
 * An IllegalStateException marking internet call media as disabled or reconfigured.
 */
package com.raldera.nearby.call

class InternetMediaRetiredException :
  IllegalStateException("Internet call media was disabled or reconfigured")
