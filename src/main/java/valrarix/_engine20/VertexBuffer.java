/*
 * Plain holder for one buffer's id, usage, type, count, offset and dimensions, tied to its
 * RenderContext, with a 15-byte heap scratch buffer.
 */
package valrarix._engine20;

import java.nio.ByteBuffer;

class VertexBuffer {
    final RenderContext renderContext;
    int bufferId;
    int usage;
    int type;
    int count;
    int offset;
    int width;
    int height;
    int depth;
    ByteBuffer buffer;
    ByteBuffer scratchBuffer;

    VertexBuffer(RenderContext renderContext) {
        this.renderContext = renderContext;
        scratchBuffer = ByteBuffer.allocate(15);
    }
}
