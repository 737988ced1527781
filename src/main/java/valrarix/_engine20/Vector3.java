package valrarix._engine20;

import java.io.Serializable;

/**
 * A three-component float vector.
 */
public class Vector3 implements Serializable
{
    public float x, y, z;

    public Vector3()
    {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }
    
    public Vector3(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static float dot(float x1, float y1, float z1, float x2, float y2, float z2)
    {
    	return x1 * x2 + y1 * y2 + z1 * z2;
    }
    
    /**
     * A zero vector is returned unchanged, since normalize skips zero magnitude.
     */
    public static Vector3 createNormalized(float x, float y, float z)
    {
    	Vector3 n = new Vector3(x, y, z);
    	n.normalize();
    	
    	return n;
    }
    
	/**
	 * Calculates the cross product of two three dimensional vectors.
	 * @param result Vector to set with result of cross product.
	 * @param u Left operand.
	 * @param v Right operand.
	 */
	public static void crossInto(Vector3 result, Vector3 u, Vector3 v)
	{
		// All three components are computed before any is written, so result may be the same
		// object as u or v.
		float x = u.y * v.z - u.z * v.y;
		float y = u.z * v.x - u.x * v.z;
		float z = u.x * v.y - u.y * v.x;
		
		result.x = x;
		result.y = y;
		result.z = z;
	}
	
	/**
	 * Returns magnitude of vector with components given as parameters.
	 * @param x X component of vector.
	 * @param y Y component of vector.
	 * @param z Z component of vector.
	 * @return Magnitude of given vector.
	 */
	public static float magnitude(float x, float y, float z)
	{
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

    /**
     * Normalises the vector so that its length becomes one.
     * Does nothing if the vector magnitude is currently zero.
     */
    public void normalize()
    {
        float magnitude = magnitude(x, y, z);
        
        if ( magnitude != 0 )
        {
        	float inverse = 1.0f / magnitude;
        	
            x *= inverse;
            y *= inverse;
            z *= inverse;
        }
    }

    public void scale(float scalar)
    {
    	x *= scalar;
    	y *= scalar;
    	z *= scalar;
    }
    
    public void copyFrom(Vector3 v)
    {
    	this.x = v.x;
    	this.y = v.y;
    	this.z = v.z;
    }
    
    /**
     * Rotates the vector about the Z axis.
     * @param angle Angle in degrees.
     */
    public void rotateZ(float angle)
    {
        // 57.295776 is degrees per radian, about 180/pi; 90 degrees becomes about 1.5708 radians.
        double radians = angle / 57.295776f;

        float sa = (float)Math.sin(radians);
        float ca = (float)Math.cos(radians);
        
        // A positive angle rotates counterclockwise in the x-y plane, and z is unchanged. Both
        // results use the old x and y, which is why neither is assigned until both are computed.
        float rx = x * ca - y * sa;
        float ry = sa * x + ca * y;
        
        x = rx;
        y = ry;
    }

    /**
     * Sets all values on the vector.
     * @param x x value.
     * @param y y value.
     * @param z z value.
     */
    public void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

	public void subtract(Vector3 v)
	{
		subtractComponents(v.x, v.y, v.z);
	}
	
	public float dot(Vector3 v)
	{
		return dot(x, y, z, v.x, v.y, v.z);
	}

    public void addComponents(float newX, float newY, float newZ)
    {
    	this.x += newX;
    	this.y += newY;
    	this.z += newZ;
    }
    
    /**
     * Subtracts the given components from this vector, updating this vector.
     * @param newX X component to subtract.
     * @param newY Y component to subtract.
     * @param newZ Z component to subtract.
     */
    public void subtractComponents(float newX, float newY, float newZ)
    {
    	this.x -= newX;
    	this.y -= newY;
    	this.z -= newZ;
    }
    
    public float dotComponents(float newX, float newY, float newZ)
    {
    	return dot(x, y, z, newX, newY, newZ);
    }
    
    @Override
    public String toString()
    {
    	// Prints as "(x, y, z)", e.g. "(1.0, 0.0, 0.0)".
    	return "(" + x + ", " + y + ", " + z + ")";
    }
}
