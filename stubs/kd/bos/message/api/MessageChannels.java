// Stand-in for the host platform: the channels a message goes out on (MC: the system message center).
package kd.bos.message.api;

public enum MessageChannels {
    EMAIL, SMS, MC
}
