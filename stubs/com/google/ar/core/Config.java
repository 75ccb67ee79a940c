/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

/** Session settings; this device keeps them but works the same whatever they are. */
public class Config {

    public enum LightEstimationMode { DISABLED }

    public enum PlaneFindingMode { HORIZONTAL }

    public enum DepthMode { DISABLED, AUTOMATIC }

    public enum InstantPlacementMode { DISABLED }

    public enum FocusMode { AUTO }

    private LightEstimationMode lightEstimationMode = LightEstimationMode.DISABLED;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    private DepthMode depthMode = DepthMode.DISABLED;
    private InstantPlacementMode instantPlacementMode = InstantPlacementMode.DISABLED;
    private FocusMode focusMode = FocusMode.AUTO;

    public void setLightEstimationMode(LightEstimationMode lightEstimationMode) {
        this.lightEstimationMode = lightEstimationMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        this.planeFindingMode = planeFindingMode;
    }

    public void setDepthMode(DepthMode depthMode) {
        this.depthMode = depthMode;
    }

    public void setInstantPlacementMode(InstantPlacementMode instantPlacementMode) {
        this.instantPlacementMode = instantPlacementMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }
}
