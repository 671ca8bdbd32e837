/*
 * Wraps an M3G Camera as a scene node. setLens builds a perspective projection from the lens
 * values and the screen size, and render binds that camera to the shared Graphics3D context when
 * one exists.
 */
import javax.microedition.m3g.Transform;

public final class CameraNode extends Camera {
	public javax.microedition.m3g.Camera camera;
	/**
	 * This field is static, so every CameraNode shares this one transform, which starts as the
	 * identity.
	 */
	private static Transform cameraTransform = new Transform();
	
	public CameraNode(int width, int height, int fov, int farClip, int nearClip) {
        super(width, height, fov, farClip, nearClip);
	}
	
	public CameraNode(CameraNode spatial) {
		super(spatial);
		this.camera = (javax.microedition.m3g.Camera) spatial.camera.duplicate();
		this.cameraTransform.set(cameraTransform);
	}
	
	public final void setLens(int viewHeight, int fov, int pitch) {
        super.setLens(viewHeight, fov, pitch);
		if (camera == null) {
			camera = new javax.microedition.m3g.Camera();
		}
        // 0.8 is used until both screen sizes are known; a 240x320 screen gives 0.75.
        float aspectRatio = 0.8F;
        if (screenWidth != 0 && screenHeight != 0) {
            aspectRatio = (float) screenWidth / (float) screenHeight;
		}
        camera.setPerspective((float) viewHeight * 0.087890625F, aspectRatio, fov, pitch);
	}
	
	public final void render() {
		if (Renderer3D.graphics3D != null) {
			Renderer3D.graphics3D.setCamera(camera, cameraTransform);
		}
	}
	
	public final ActionListener copy() {
		return new CameraNode(this);
	}
}
