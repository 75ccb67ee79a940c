package com.bravinor.residualbowelapp.ar.render.arcore

import com.bravinor.residualbowelapp.ar.render.Render
import com.google.ar.core.Pose

/*
    PlaneRenderer
    Plane geometry for the AR view. The measurement screen does not draw the detected planes, so
    this holds only the distance calculation it uses
 */
class PlaneRenderer(render: Render) {

    companion object {
        /*
            Signed distance from the plane to the camera along the plane's normal, which is the
            plane pose's local +Y axis: positive when the camera is on the side the plane faces,
            e.g. 0.5 for a camera 0.5 m above an upward facing plane, negative when below it
         */
        fun calculateDistanceToPlane(planePose: Pose, cameraPose: Pose): Float {
            val normal = FloatArray(3)
            planePose.getTransformedAxis(1, 1.0f, normal, 0)
            return (cameraPose.tx() - planePose.tx()) * normal[0] +
                    (cameraPose.ty() - planePose.ty()) * normal[1] +
                    (cameraPose.tz() - planePose.tz()) * normal[2]
        }
    }
}
