attribute vec4 a_position;
