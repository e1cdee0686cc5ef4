/*
 * Holds an empty singleton object with no members.
 */
package com.example.devicecmd

object ProvisionActivityPlaceholder
