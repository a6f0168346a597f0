package kd.hr.brm.common.constants;

/**
 * Constants shared by the plug-ins; the plug-ins implement it and use none of its members yet.
 */
public interface SceneConstants {
}
