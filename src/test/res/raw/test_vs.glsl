uniform mat4 u_mtx_modelviewproj;
uniform float u_float_blendamount;
uniform vec3 u_vec3_translation;
uniform sampler2D s_normals;
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec4 a_color_0;
attribute vec4 a_tangent;
attribute vec2 a_texcoord_0;
attribute vec4 a_position_blend;
attribute vec3 a_normal_blend;
attribute vec4 a_tangent_blend;

void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
}
