package valrarix._engine20;

/**
 * Rebuilds the view and projection matrices lazily, only when their dirty flags are set.
 * combinedMatrix holds projection times view.
 */
public class CameraMatrices {
	protected boolean modified;
	
	private Mat4 viewMatrix = new Mat4();
	private Mat4 projectionMatrix = new Mat4();
	private Mat4 combinedMatrix = new Mat4();
	
	// mode 0 uses the frustum values and an identity view; any other mode uses the four values below and the lookAt vectors
	private int mode;
	private float perspectiveFovy, perspectiveNear, perspectiveFar, perspectiveAspect;
	
	// frustum bounds, used when mode is 0
	private float frustumLeft, frustumRight;
	private float frustumBottom, frustumTop;
	private float frustumNear, frustumFar;
	
	// flags: indicates whether our stored matrices are up to date, or if I need to recalculate them
	private boolean projectionDirty;
	private boolean viewDirty;
	
	// Importantly: these items parameterize the lookAt method used to calculate to view matrix
	//	camera world position
	private Vector3 eye;
	
	//	point the camera looks at in world
	private Vector3 center;
	
	//	indicates what direction is up, needed internally, in order to construct the basis (CCS axis) for the camera
	private Vector3 up;

	
	/**
	 * Both update methods recompute combinedMatrix, because a change to either input makes the old
	 * product stale.
	 */
	private void updateProjectionMatrix(){
		if (this.mode == 0){
			this.projectionMatrix.ortho(this.frustumLeft, this.frustumRight, this.frustumBottom, this.frustumTop, this.frustumNear, this.frustumFar);
		}else{
			this.projectionMatrix.perspective(this.perspectiveFovy, this.perspectiveAspect, this.perspectiveNear, this.perspectiveFar);
		}
		
		// calc the combined transform
		Mat4.multiply(this.combinedMatrix, this.projectionMatrix, this.viewMatrix);
		
		this.projectionDirty = false;
	}
	
	private void updateViewMatrix(){
		if (this.mode == 0){
			this.viewMatrix.setIdentity();
		}else{
			this.viewMatrix.lookAt(this.eye.x,this.eye.y,this.eye.z, this.center.x,this.center.y,this.center.z, this.up.x,this.up.y,this.up.z);
		}
		
		// calc the combined transform
		Mat4.multiply(this.combinedMatrix, this.projectionMatrix, this.viewMatrix);
		this.viewDirty = false;
	}
	
	/**
	 * Updating the view here also refreshes combinedMatrix, using whatever projection is current.
	 */
	public Mat4 getViewMatrix(){
		if (this.viewDirty){
			this.updateViewMatrix();
		}
		return this.viewMatrix;
	}
	
	public Mat4 getProjectionMatrix(){
		if (this.projectionDirty){
			this.updateProjectionMatrix();
		}
		
		return this.projectionMatrix;
	}
	
	/**
	 * View goes first, then projection. When both are dirty, the final multiply therefore uses two
	 * fresh matrices.
	 */
	public Mat4 getCombinedMatrix(){
		if (this.viewDirty){
			this.updateViewMatrix();
		}
		if (this.projectionDirty){
			this.updateProjectionMatrix();
		}
		
		return this.combinedMatrix;
	}

}
