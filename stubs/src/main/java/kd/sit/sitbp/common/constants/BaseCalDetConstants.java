// Stand-in for the SIT base platform's BaseCalDetConstants: the callers use none of its constants.
package kd.sit.sitbp.common.constants;

public interface BaseCalDetConstants {
}
