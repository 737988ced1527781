/*
 * Builds and combines 4x4 float matrices stored column-major in one 16-float array, with row r and
 * column c at index c*4+r, and exposes that same array through a FloatBuffer. Static array
 * routines do the arithmetic: perspective (through setFrustum), orthographic and look-at
 * projections, rotation, multiplication, transposition and Cramer's-rule inversion. Instance
 * methods such as rotate, perspective and lookAt apply them to this object's array in place. The
 * projection and rotation builders overwrite all 16 elements of their target, while rotate
 * multiplies onto the current matrix. Inversion reuses one shared static scratch array and rotate
 * reuses a per-instance one, both created lazily.
 */
package valrarix._engine20;

import android.opengl.Matrix;

import java.io.Serializable;
import java.nio.FloatBuffer;

/**
 * 4x4 column-major matrix backed by a float array, with a FloatBuffer
 * wrapping the same array for the GL calls.
 */
public class Mat4 implements Serializable {
	/**
	 * Every write to matrix shows through matrixBuffer, because FloatBuffer.wrap shares the array
	 * rather than copying it; nothing in this class moves the buffer's position.
	 */
	public final float[] matrix = new float[16];
	public final FloatBuffer matrixBuffer = FloatBuffer.wrap(matrix);

	public Mat4() {
		setIdentity();
	}

	public static void setPerspective(Mat4 mat, float fovy, float aspect,
			float znear, float zfar) {

		// zfar equal to znear passes these checks, but setFrustum then throws for near == far.
		if (znear <= 0) {
			throw new IllegalArgumentException("znear <= 0 isn't a good idea");
		} else if (zfar < znear) {
			throw new IllegalArgumentException("zfar shouldn't be lower than znear");
		} else {
			// Example: fovy 90 and znear 1 give 0.008726646*90 = 0.7854, whose tangent is 1, so
			// top is 1 and right equals aspect. The frustum comes out symmetric about both axes.
			float top = znear * (float) Math.tan(0.008726646f * fovy);
			float right = top * aspect;
			setFrustum(mat.matrix, -right, right, -top, top, znear, zfar);
		}

	}

	public static void setOrtho(Mat4 mat, float left, float right,
								float bottom, float top, float near, float far) {
		setOrthoArray(mat.matrix, left, right, bottom, top, near, far);
	}

	/** Stores the inverse of source in result. */
	public static void invert(Mat4 result, Mat4 source) {
		// source may be the same object as result, since invertArray copies its input before writing.
		invertArray(result.matrix, 0, source.matrix, 0);
	}

	/**
	 * Computes lhs * rhs, so when the product is applied to a vector, rhs acts first. result may
	 * be the same object as either operand.
	 */
	public static void multiply(Mat4 result, Mat4 lhs, Mat4 rhs) {
		multiplyInto(result.matrix, lhs.matrix, rhs.matrix);
	}

	private static void setRotation(float matrixArray[], float angle, float x, float y, float z) {
		// Angle/axis to rotation matrix; angle is in degrees.
		float rangle = angle / 57.295776f;

		//Compute sin and cos
		float s = (float) Math.sin (rangle);
		// c holds 1 - cos and scales every axis-product term. At angle 0 both s and c are 0, so
		// the matrix reduces to the identity.
		float c = 1.0f - (float) Math.cos (rangle);

		//Unit axis vector
		float len = Vector3.magnitude(x, y, z);
		// Dividing by the length makes the axis unit length, so axes (0,0,5) and (0,0,1) give the
		// same rotation.
		float u = x / len;
		float v = y / len;
		float w = z / len;


		// Worked case: 90 degrees about z gives u=v=0, w=1, s=1 and c=1. Indices 0 and 5 become 0,
		// index 1 becomes 1 and index 4 becomes -1, so x maps to y and y maps to -x.
		matrixArray[0] = 1.0f + (u * u - 1.0f) * c;
		matrixArray[4] = -w * s + c * u * v;
		matrixArray[8] = v * s + c * u * w;
		matrixArray[12] = 0;

		matrixArray[1] = w * s + c * u * v;
		matrixArray[5] = 1.0f + (v * v - 1.0f) * c;
		matrixArray[9] = -u * s + c * v * w;
		matrixArray[13] = 0;

		matrixArray[2] = -v * s + c * u * w;
		matrixArray[6] = s * u + c * v * w;
		matrixArray[10] = c * (w * w - 1.0f) + 1.0f;
		matrixArray[14] = 0;

		// The translation column and bottom row are those of a pure rotation, so multiplying by
		// this matrix never adds translation.
		matrixArray[3] = 0;
		matrixArray[7] = 0;
		matrixArray[11] = 0;
		matrixArray[15] = 1;
	}

    /**
     * Produces a standard orthographic matrix that, when multiplied by
     * another, has the same meaning as glOrtho.
     */
    public static void setOrthoArray(float[] m, float left, float right,
            float bottom, float top, float n, float f) {

        // Each equality check guards a divisor below; equal bounds would otherwise divide by zero.
        if (left == right) {
            throw new IllegalArgumentException(
                    "matrixArrayOrtho: left == right");
        } else if (bottom == top) {
            throw new IllegalArgumentException(
                    "matrixArrayOrtho: bottom == top");
        } else if (n == f) {
            throw new IllegalArgumentException(
                    "matrixArrayOrtho: near == far");
        } else {
            // Example: left 0 and right 2 give r_width 0.5, so m[0] is 1 and m[12] is -1, mapping
            // x=0 to -1 and x=2 to 1.
            float r_width  = 1.0f / (right - left);
            float r_height = 1.0f / (top - bottom);
            float r_depth  = 1.0f / (f - n);

            m[0] = 2.0f * r_width;
            m[5] = 2.0f * r_height;
            // The negative sign flips depth. With n 1 and f 3, r_depth is 0.5, m[10] is -1 and
            // m[14] is -2, so z=-1 maps to -1 and z=-3 maps to 1.
            m[10] = -2.0f * r_depth;
            m[12] = -(right + left) * r_width;
            m[13] = -(top + bottom) * r_height;
            m[14] = -(f + n) * r_depth;
            m[15] = 1.0f;
            m[1] = 0.0f;
            m[2] = 0.0f;
            m[3] = 0.0f;
            m[4] = 0.0f;
            m[6] = 0.0f;
            m[7] = 0.0f;
            m[8] = 0.0f;
            m[9] = 0.0f;
            m[11] = 0.0f;
        }
    }

    /**
     * Builds a look-at view matrix into rm.
     */
    public static void setLookAtArray(float[] rm,
            float eyeX, float eyeY, float eyeZ,
            float centerX, float centerY, float centerZ,
            float upX, float upY, float upZ) {
        // Same algorithm as gluLookAt.

        float fx = centerX - eyeX;
        float fy = centerY - eyeY;
        float fz = centerZ - eyeZ;

        // Normalize f
        float mag = 1.0f / Matrix.length(fx, fy, fz);
        fx *= mag;
        fy *= mag;
        fz *= mag;

        // compute s = f x up (x means "cross product")
        float sx = fy * upZ - fz * upY;
        float sy = fz * upX - fx * upZ;
        float sz = fx * upY - fy * upX;

        // and normalize s
        mag = 1.0f / Matrix.length(sx, sy, sz);
        sx *= mag;
        sy *= mag;
        sz *= mag;

        // compute u = s x f
        float ux = sy * fz - sz * fy;
        // s and f are perpendicular unit vectors, so their cross product u is already unit length
        // and needs no normalizing.
        float uy = sz * fx - sx * fz;
        float uz = sx * fy - sy * fx;

        // s, u and -f become the first three rows of the rotation part, written across columns
        // because the array is column-major. Using -f makes the view look down negative z.
        rm[0] = sx;
        rm[1] = ux;
        rm[2] = -fx;
        rm[3] = 0.0f;

        rm[4] = sy;
        rm[5] = uy;
        rm[6] = -fy;
        rm[7] = 0.0f;

        rm[8] = sz;
        rm[9] = uz;
        rm[10] = -fz;
        rm[11] = 0.0f;

        rm[12] = 0.0f;
        rm[13] = 0.0f;
        rm[14] = 0.0f;
        rm[15] = 1.0f;

        // translateM post-multiplies a translation by the negated eye, so points are shifted by
        // -eye before the rotation, and the eye lands at the origin.
        Matrix.translateM(rm, 0, -eyeX, -eyeY, -eyeZ);
    }

	private static void multiplyInto(float[] result,
			float[] lhsMat, float[] rhsMat) {

		// All 32 inputs are copied into locals before any write, so result may be the same array
		// as lhsMat or rhsMat, which rotate relies on.
		float a0 = lhsMat[0];
		float a1 = lhsMat[1];
		float a2 = lhsMat[2];
		float a3 = lhsMat[3];
		float a4 = lhsMat[4];
		float a5 = lhsMat[5];
		float a6 = lhsMat[6];
		float a7 = lhsMat[7];
		float a8 = lhsMat[8];
		float a9 = lhsMat[9];
		float a10 = lhsMat[10];
		float a11 = lhsMat[11];
		float a12 = lhsMat[12];
		float a13 = lhsMat[13];
		float a14 = lhsMat[14];
		float a15 = lhsMat[15];
		float b0 = rhsMat[0];
		float b1 = rhsMat[1];
		float b2 = rhsMat[2];
		float b3 = rhsMat[3];
		float b4 = rhsMat[4];
		float b5 = rhsMat[5];
		float b6 = rhsMat[6];
		float b7 = rhsMat[7];
		float b8 = rhsMat[8];
		float b9 = rhsMat[9];
		float b10 = rhsMat[10];
		float b11 = rhsMat[11];
		float b12 = rhsMat[12];
		float b13 = rhsMat[13];
		float b14 = rhsMat[14];
		float b15 = rhsMat[15];

		// Index c*4+r of the result is row r of lhs dotted with column c of rhs. For example,
		// result[4] combines lhs row 0 (indices 0, 4, 8, 12) with rhs column 1 (indices 4 to 7).
		result[0] = a0 * b0 + a4 * b1 + a8 * b2 + a12 * b3;
		result[1] = a1 * b0 + a5 * b1 + a9 * b2 + a13 * b3;
		result[2] = a2 * b0 + a6 * b1 + a10 * b2 + a14 * b3;
		result[3] = a3 * b0 + a7 * b1 + a11 * b2 + a15 * b3;
		result[4] = a0 * b4 + a4 * b5 + a8 * b6 + a12 * b7;
		result[5] = a1 * b4 + a5 * b5 + a9 * b6 + a13 * b7;
		result[6] = a2 * b4 + a6 * b5 + a10 * b6 + a14 * b7;
		result[7] = a3 * b4 + a7 * b5 + a11 * b6 + a15 * b7;
		result[8] = a0 * b8 + a4 * b9 + a8 * b10 + a12 * b11;
		result[9] = a1 * b8 + a5 * b9 + a9 * b10 + a13 * b11;
		result[10] = a2 * b8 + a6 * b9 + a10 * b10 + a14 * b11;
		result[11] = a3 * b8 + a7 * b9 + a11 * b10 + a15 * b11;
		result[12] = a0 * b12 + a4 * b13 + a8 * b14 + a12 * b15;
		result[13] = a1 * b12 + a5 * b13 + a9 * b14 + a13 * b15;
		result[14] = a2 * b12 + a6 * b13 + a10 * b14 + a14 * b15;
		result[15] = a3 * b12 + a7 * b13 + a11 * b14 + a15 * b15;
	}

    /**
     * One scratch array is shared by every invertArray call on every instance; it is created on
     * first use and then kept.
     */
    private static float[] mInvertTemp = null;
	/**
	 * Inverts a 4x4 matrix using Cramer's rule, with a cached scratch array
	 * for the transposed input.
	 */
	public static boolean invertArray(float[] result, int offsetR, float[] mat, int offsetM) {
        if(mInvertTemp == null)
            mInvertTemp = new float[16];

		// Invert a 4 x 4 matrix using Cramer's Rule

		// transpose matrix
        transpose(mInvertTemp, 0, mat, offsetM);
        // After the transpose, src0 to src3 hold row 0 of mat (its indices 0, 4, 8 and 12), and
        // likewise for later rows. From here on only the scratch copy is read.
        float src0 = mInvertTemp[0];
        float src1 = mInvertTemp[1];
        float src2 = mInvertTemp[2];
        float src3 = mInvertTemp[3];

        float src4 = mInvertTemp[4];
        float src5 = mInvertTemp[5];
        float src6 = mInvertTemp[6];
        float src7 = mInvertTemp[7];

        float src8 = mInvertTemp[8];
        float src9 = mInvertTemp[9];
        float src10 = mInvertTemp[10];
        float src11 = mInvertTemp[11];

        float src12 = mInvertTemp[12];
        float src13 = mInvertTemp[13];
        float src14 = mInvertTemp[14];
        float src15 = mInvertTemp[15];

        // calculate pairs for first 8 elements (cofactors)
        float atmp0 = src10 * src15;
        float atmp1 = src11 * src14;
        float atmp2 = src9 * src15;
        float atmp3 = src11 * src13;
        float atmp4 = src9 * src14;
        float atmp5 = src10 * src13;
        float atmp6 = src8 * src15;
        float atmp7 = src11 * src12;
        float atmp8 = src8 * src14;
        float atmp9 = src10 * src12;
        float atmp10 = src8 * src13;
        float atmp11 = src9 * src12;

        // calculate first 8 elements (cofactors)
        float dst0 = (atmp0 * src5 + atmp3 * src6 + atmp4 * src7)
                - (atmp1 * src5 + atmp2 * src6 + atmp5 * src7);
        float dst1 = (atmp1 * src4 + atmp6 * src6 + atmp9 * src7)
                - (atmp0 * src4 + atmp7 * src6 + atmp8 * src7);
        float dst2 = (atmp2 * src4 + atmp7 * src5 + atmp10 * src7)
                - (atmp3 * src4 + atmp6 * src5 + atmp11 * src7);
        float dst3 = (atmp5 * src4 + atmp8 * src5 + atmp11 * src6)
                - (atmp4 * src4 + atmp9 * src5 + atmp10 * src6);
        float dst4 = (atmp1 * src1 + atmp2 * src2 + atmp5 * src3)
                - (atmp0 * src1 + atmp3 * src2 + atmp4 * src3);
        float dst5 = (atmp0 * src0 + atmp7 * src2 + atmp8 * src3)
                - (atmp1 * src0 + atmp6 * src2 + atmp9 * src3);
        float dst6 = (atmp3 * src0 + atmp6 * src1 + atmp11 * src3)
                - (atmp2 * src0 + atmp7 * src1 + atmp10 * src3);
        float dst7 = (atmp4 * src0 + atmp9 * src1 + atmp10 * src2)
                - (atmp5 * src0 + atmp8 * src1 + atmp11 * src2);

        // calculate pairs for second 8 elements (cofactors)
        atmp0 = src2 * src7;
        atmp1 = src3 * src6;
        atmp2 = src1 * src7;
        atmp3 = src3 * src5;
        atmp4 = src1 * src6;
        atmp5 = src2 * src5;
        atmp6 = src0 * src7;
        atmp7 = src3 * src4;
        atmp8 = src0 * src6;
        atmp9 = src2 * src4;
        atmp10 = src0 * src5;
        atmp11 = src1 * src4;

        // calculate second 8 elements (cofactors)
        float dst8 = (atmp0 * src13 + atmp3 * src14 + atmp4 * src15)
                - (atmp1 * src13 + atmp2 * src14 + atmp5 * src15);
        float dst9 = (atmp1 * src12 + atmp6 * src14 + atmp9 * src15)
                - (atmp0 * src12 + atmp7 * src14 + atmp8 * src15);
        float dst10 = (atmp2 * src12 + atmp7 * src13 + atmp10 * src15)
                - (atmp3 * src12 + atmp6 * src13 + atmp11 * src15);
        float dst11 = (atmp5 * src12 + atmp8 * src13 + atmp11 * src14)
                - (atmp4 * src12 + atmp9 * src13 + atmp10 * src14);
        float dst12 = (atmp2 * src10 + atmp5 * src11 + atmp1 * src9)
                - (atmp4 * src11 + atmp0 * src9 + atmp3 * src10);
        float dst13 = (atmp8 * src11 + atmp0 * src8 + atmp7 * src10)
                - (atmp6 * src10 + atmp9 * src11 + atmp1 * src8);
        float dst14 = (atmp6 * src9 + atmp11 * src11 + atmp3 * src8)
                - (atmp10 * src11 + atmp2 * src8 + atmp7 * src9);
        float dst15 = (atmp10 * src10 + atmp4 * src8 + atmp9 * src9)
                - (atmp8 * src9 + atmp11 * src10 + atmp5 * src8);

        // calculate determinant
        float det = src0 * dst0 + src1 * dst1 + src2 * dst2 + src3 * dst3;
        det = 1.0f / det;

		// Sixteen floats are written from offsetR onward, each cofactor scaled by the reciprocal
		// determinant; every path returns true.
		result[0+offsetR] = dst0 * det;
		result[1+offsetR] = dst1 * det;
		result[2+offsetR] = dst2 * det;
		result[3+offsetR] = dst3 * det;
        result[4+offsetR] = dst4 * det;
        result[5+offsetR] = dst5 * det;
        result[6+offsetR] = dst6 * det;
        result[7+offsetR] = dst7 * det;
        result[8+offsetR] = dst8 * det;
        result[9+offsetR] = dst9 * det;
        result[10+offsetR] = dst10 * det;
        result[11+offsetR] = dst11 * det;
        result[12+offsetR] = dst12 * det;
        result[13+offsetR] = dst13 * det;
        result[14+offsetR] = dst14 * det;
        result[15+offsetR] = dst15 * det;

		return true;
	}

    /**
     * Per-instance scratch for rotate, created on the first rotate call, so matrices that never
     * rotate carry no extra array.
     */
    private float[] rotationMatrix;
    private void ensureRotationBuffer() {
        if(rotationMatrix == null)
            rotationMatrix = new float[16];
    }

    /**
     * Builds a perspective frustum matrix into m.
     */
    private static void setFrustum(float[] m, float left, float right,
            float bottom, float top, float n, float f) {

        // Unlike setOrthoArray, this also requires both planes to be positive, since the
        // projection divides by depth.
        if (left == right) {
            throw new IllegalArgumentException(
                    "matrixArrayFrustum: left == right");
        } else if (top == bottom) {
            throw new IllegalArgumentException(
                    "matrixArrayFrustum: top == bottom");
        } else if (n == f) {
            throw new IllegalArgumentException(
                    "matrixArrayFrustum: near == far");
        } else if (n <= 0.0f) {
            throw new IllegalArgumentException(
                    "matrixArrayFrustum: near <= 0.0f");
        } else if (f <= 0.0f) {
            throw new IllegalArgumentException(
                    "matrixArrayFrustum: far <= 0.0f");
        } else {
            float r_width  = 1.0f / (right - left);
            float r_height = 1.0f / (top - bottom);
            // r_depth uses n - f, which is negative when n < f. With n 1 and f 3 it is -0.5,
            // making m[10] -2 and m[14] -3, so after the divide by w a point at z=-1 gets depth -1
            // and one at z=-3 gets 3/3 = 1.
            float r_depth  = 1.0f / (n - f);
            m[0] = 2.0f * n * r_width;

            m[5] = 2.0f * n * r_height;

            m[8] = (right + left) * r_width * 2f;
            m[9] = (top + bottom) * r_height;
            m[10] = (f + n) * r_depth;

            m[14] = 2.0f * (f * n) * r_depth;
            // m[11] = -1 together with m[15] = 0 makes clip w equal -z, which produces the
            // perspective divide.
            m[11] = -1.0f;
            m[1] = 0.0f;
            m[2] = 0.0f;
            m[3] = 0.0f;
            m[4] = 0.0f;
            m[6] = 0.0f;
            m[7] = 0.0f;
            m[12] = 0.0f;
            m[13] = 0.0f;
            m[15] = 0.0f;
        }
    }

    /** Quick transposition of a matrix into another. */
    public static void transpose(float[] m0, int offset0, float[] m1, int offset1) {
        // Row iRow of m1 (from index 4*iRow) becomes column iRow of m0, at a stride of 4. m0 and
        // m1 must not share storage, since some elements are read after others have been written.
        for(int iRow = 0; iRow < 4; ++iRow) {
            int rowIndex1 = 4 * iRow + offset1;
            m0[iRow+offset0] = m1[rowIndex1];
            m0[iRow + 4+offset0] = m1[rowIndex1+1];
            m0[iRow + 8+offset0] = m1[rowIndex1+2];
            m0[iRow + 12+offset0] = m1[rowIndex1+3];
        }
    }

	/**
	 * Replace the data with the identity matrix.
	 */
	public void setIdentity() {
		// Copies from the shared IDENTITY array, so this matrix never aliases it and later edits
		// leave IDENTITY unchanged.
		setValues(IDENTITY);
	}

	/**
	 * Rotate this matrix by the given angle.
	 */
	public void rotate(float angle, float axisX, float axisY, float axisZ) {
		ensureRotationBuffer();

		setRotation(rotationMatrix, angle, axisX, axisY, axisZ);
		// Post-multiplies, so the new matrix is the old one times the rotation, and the rotation
		// acts on vectors before the existing transform.
		multiplyInto(matrix, matrix, rotationMatrix);
	}

	/**
	 * Sets this matrix to a perspective projection.
	 */
	public void perspective(float fovy, float aspect, float znear, float zfar) {
		setPerspective(this, fovy, aspect, znear, zfar);
	}

	/**
	 * Sets this matrix to an orthographic projection.
	 */
	public void ortho(float left, float right, float bottom, float top, float near, float far) {
		setOrthoArray(matrix, left, right, bottom, top, near, far);
	}

    /**
     * Sets this matrix to a look-at view matrix.
     */
    public void lookAt(float eyeX, float eyeY, float eyeZ, 
        float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        setLookAtArray(matrix, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

	/**
	 * Perform a deep copy of another matrix to me.
	 */
	public void set(Mat4 mat) {
		// Copies values, so later changes to mat do not reach this matrix.
		setValues(mat.matrix);
	}

	/**
	 * Copies the first 16 values of the given array; shorter arrays are ignored.
	 */
	public void setValues(float[] values) {
		// A shorter array leaves the matrix unchanged without any error, and elements beyond index
		// 15 are ignored.
		if(values.length >= 16) {

			matrix[0] = values[0];
			matrix[4] = values[4];
			matrix[8] = values[8];
			matrix[12] = values[12];

			matrix[1] = values[1];
			matrix[5] = values[5];
			matrix[9] = values[9];
			matrix[13] = values[13];

			matrix[2] = values[2];
			matrix[6] = values[6];
			matrix[10] = values[10];
			matrix[14] = values[14];

			matrix[3] = values[3];
			matrix[7] = values[7];
			matrix[11] = values[11];
			matrix[15] = values[15];
		}
	}

	@Override
	public String toString() {
		// Prints in storage order, four entries per line, so each printed line is one column of
		// the matrix, not one row.
		return new StringBuilder().append("\n")
			.append(matrix[0]).append(" ").append(matrix[1])
			.append(" ").append(matrix[2]).append(" ").append(matrix[3])
			.append("\n").append(matrix[4]).append(" ").append(matrix[5])
			.append(" ").append(matrix[6]).append(" ").append(matrix[7])
			.append("\n").append(matrix[8]).append(" ").append(matrix[9])
			.append(" ").append(matrix[10]).append(" ").append(matrix[11])
			.append("\n").append(matrix[12]).append(" ").append(matrix[13])
			.append(" ").append(matrix[14]).append(" ").append(matrix[15]).toString();
	}

	/**
	 * Symmetric, so it reads the same in row-major or column-major order.
	 */
	private static final float[] IDENTITY = new float[] {
		 1, 0, 0, 0,
		 0, 1, 0, 0,
		 0, 0, 1, 0,
		 0, 0, 0, 1
	};
}
