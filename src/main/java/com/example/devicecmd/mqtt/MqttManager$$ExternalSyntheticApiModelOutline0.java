/*
 * Declares a public final class that has no fields or methods.
 */
package com.example.devicecmd.mqtt;

public final class MqttManager$$ExternalSyntheticApiModelOutline0 {
}
