import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The static arrays below are scratch space shared by every drawMesh call, so two calls must not
 * overlap.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * The table is indexed with & 0x1ff, giving 512 steps per turn. Adding 128, a quarter turn,
     * reads the cosine.
     */
    private static int[] sinTable;
    private static int cachedColor;
    /**
     * Added to every raw depth before the near-plane test and the projection.
     */
    private static int depthOffset;
    /**
     * Projected screen x and y go at stride 3, the same offsets as viewPoints. An x of
     * Integer.MIN_VALUE marks a vertex behind the near plane, and its y is then left stale. The
     * array must hold at least 3 * vertexCount ints.
     */
    private static int[] projectedPoints;
    /**
     * View-space x, y and depth, each scaled down by 128, three ints per vertex.
     */
    private static int[] viewPoints;
    /**
     * Scratch view coordinates for up to four corners: x, y, depth at indices 0-2, 3-5, 6-8 and
     * 9-11.
     */
    private static int[] clipBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Transforms the mesh vertices into view space, projects them to the 352x416 screen and draws
    // every face, clipping faces that cross the near plane (view depth 4096).
    private static void drawMesh(Graphics graphics, int[] mesh, int pitch, int yaw, int cameraX, int cameraY, int cameraZ) {
        int[] screen = projectedPoints;
        int[] view = viewPoints;
        // Yaw sine/cosine are shifted by 2, pitch by 8, so the two rotations work at different
        // fixed-point scales.
        int sinPitch = sinTable[pitch & 0x1ff] >> 8;
        int cosPitch = sinTable[pitch + 128 & 0x1ff] >> 8;
        int sinYaw = sinTable[yaw & 0x1ff] >> 2;
        int cosYaw = sinTable[yaw + 128 & 0x1ff] >> 2;
        // The mesh array begins with four offsets: mesh[0] points at the vertex and face counts,
        // mesh[1] at the vertices (x, y, height, three ints each), mesh[2] at the faces and
        // mesh[3] at the colours (one int per face, in face order).
        int countsOffset = mesh[0];
        int vertexCount = mesh[countsOffset + 0];
        int faceCount = mesh[countsOffset + 1];
        // cachedColor is reset to -1 at the start of every mesh, before any fill routine runs.
        cachedColor = -1;
        int vertexOffset = mesh[1];
        int remaining = vertexCount;
        int outIndex = 0;
        // Yaw turns the ground offset (dx, dy). Pitch then mixes the yawed value with the height,
        // which is raised by << 6 first.
        while (remaining > 0) {
            int dx = mesh[vertexOffset + 0] - cameraX;
            int dy = mesh[vertexOffset + 1] - cameraY;
            int rotatedX = dx * sinYaw - dy * cosYaw >> 8;
            int viewX = dx * cosYaw + dy * sinYaw;
            int height = mesh[vertexOffset + 2] << 6;
            int viewY = rotatedX * cosPitch + height * sinPitch;
            int depth = rotatedX * sinPitch - height * cosPitch + depthOffset;
            // View coordinates are stored at 1/128 scale, so the near plane is 4096 in these
            // units. x, y and depth are all shifted alike, so x/depth matches the projection
            // above.
            view[outIndex + 0] = viewX >> 7;
            view[outIndex + 1] = viewY >> 7;
            view[outIndex + 2] = depth >> 7;
            // 524288 is 4096 << 7, the near plane before the >> 7 scaling. Since >> 7 rounds down,
            // every kept vertex has view depth >= 4096 and every clipped one <= 4095. So each
            // dzA/dzB in the clip code pairs one of each and is never zero.
            if (depth < 524288) {
                // behind the near plane
                screen[outIndex + 0] = Integer.MIN_VALUE;
            } else {
                // Halving the offsets and the depth leaves each ratio unchanged. It also halves
                // the value multiplied by 352, giving one more bit of headroom before int
                // overflow.
                int halfX = viewX >> 1;
                int halfY = viewY >> 1;
                int halfDepth = depth >> 1;
                // The focal length is 352 and the centre is (176, 208). For example, viewX equal
                // to half the depth lands at 176 + 176 = 352, the right edge.
                screen[outIndex + 0] = halfX * 352 / halfDepth + 176;
                screen[outIndex + 1] = halfY * 352 / halfDepth + 208;
            }
            remaining--;
            outIndex += 3;
            vertexOffset += 3;
        }
        // Face entries hold a tag word followed by vertex references. Each reference is an offset
        // into screen/view (vertex number times 3), not a plain vertex number. The first face's
        // tag is skipped unread, and it is always taken as a quad with four references. So every
        // mesh needs at least one face, and the first must be laid out as a quad.
        int faceOffset = mesh[2];
        int colorOffset = mesh[3];
        int v0 = mesh[faceOffset + 1];
        int v1 = mesh[faceOffset + 2];
        int v2 = mesh[faceOffset + 3];
        int v3 = mesh[faceOffset + 4];
        faceOffset += 5;
        int x0 = screen[v0 + 0];
        int y0 = screen[v0 + 1];
        int x1 = screen[v1 + 0];
        int y1 = screen[v1 + 1];
        int x2 = screen[v2 + 0];
        int y2 = screen[v2 + 1];
        int x3 = screen[v3 + 0];
        int y3 = screen[v3 + 1];
        // the first face is a quad drawn without back-face culling
        if (x0 != Integer.MIN_VALUE && x1 != Integer.MIN_VALUE && x2 != Integer.MIN_VALUE && x3 != Integer.MIN_VALUE) {
            // A face is rejected only when all its corners lie beyond the same screen edge (x < 0,
            // y < 0, x > 352 or y > 416). Faces that are off screen but straddle a corner region
            // still reach the fill call.
            if ((x0 >= 0 || x1 >= 0 || x2 >= 0 || x3 >= 0) && (y0 >= 0 || y1 >= 0 || y2 >= 0 || y3 >= 0)
                    && (x0 <= 352 || x1 <= 352 || x2 <= 352 || x3 <= 352)
                    && (y0 <= 416 || y1 <= 416 || y2 <= 416 || y3 <= 416)) {
                fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, mesh[colorOffset]);
            }
        } else {
            // Bit i is set when corner i is behind the near plane. A mask of 15 means the whole
            // face is behind, and nothing is drawn. Masks 5 and 10 (two opposite corners behind)
            // match no case below, so such a face draws nothing.
            int clipMask = 0;
            if (x0 == Integer.MIN_VALUE) {
                clipMask |= 1;
            }
            if (x1 == Integer.MIN_VALUE) {
                clipMask |= 2;
            }
            if (x2 == Integer.MIN_VALUE) {
                clipMask |= 4;
            }
            if (x3 == Integer.MIN_VALUE) {
                clipMask |= 8;
            }
            if (clipMask != 15) {
                clipBuffer[0] = view[v0 + 0];
                clipBuffer[1] = view[v0 + 1];
                clipBuffer[2] = view[v0 + 2];
                clipBuffer[3] = view[v1 + 0];
                clipBuffer[4] = view[v1 + 1];
                clipBuffer[5] = view[v1 + 2];
                clipBuffer[6] = view[v2 + 0];
                clipBuffer[7] = view[v2 + 1];
                clipBuffer[8] = view[v2 + 2];
                clipBuffer[9] = view[v3 + 0];
                clipBuffer[10] = view[v3 + 1];
                clipBuffer[11] = view[v3 + 2];
                // In each case, A and B are where an edge from a hidden corner to a visible one
                // crosses view depth 4096. A hidden corner H and a kept corner K give H + (4096 -
                // zH) * (H - K) / (zH - zK). That point is then projected with depth 4096. For
                // example, H = (x 0, z 2048) and K = (x 4096, z 6144) give 0 + 2048 * -4096 /
                // -4096 = 2048, and 2048 * 352 / 4096 + 176 = 352. The visible part is redrawn
                // from A, B and the kept corners, as one quad, one triangle, or a triangle plus a
                // quad.
                switch (clipMask) {
                    // Corner 0 hidden: A is on edge 0-1, B on edge 0-3. The visible pentagon is
                    // drawn as triangle (2, 3, B) plus quad (B, A, 1, 2).
                    case 1:
                        {
                            int dzA = clipBuffer[2] - clipBuffer[5];
                            // This first face converts with >> 12, while the faces after it use /
                            // 4096. For negative values the shift rounds toward negative infinity
                            // and the division toward zero, so the two paths can differ by one
                            // pixel.
                            int ax = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[2] - clipBuffer[11];
                            int bx = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x2, y2, x3, y3, bx, by, mesh[colorOffset]);
                            fillQuad(graphics, bx, by, ax, ay, x1, y1, x2, y2, mesh[colorOffset]);
                            break;
                        }
                    // Corner 1 hidden: A is on edge 1-0, B on edge 1-2. Drawn as triangle (0, A,
                    // 3) plus quad (A, B, 2, 3).
                    case 2:
                        {
                            int dzA = clipBuffer[5] - clipBuffer[2];
                            int ax = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[5] - clipBuffer[8];
                            int bx = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x0, y0, ax, ay, x3, y3, mesh[colorOffset]);
                            fillQuad(graphics, ax, ay, bx, by, x2, y2, x3, y3, mesh[colorOffset]);
                            break;
                        }
                    // Corners 0 and 1 hidden: A is on edge 0-3, B on edge 1-2, leaving quad (A, B,
                    // 2, 3).
                    case 3:
                        {
                            int dzA = clipBuffer[2] - clipBuffer[11];
                            int ax = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[5] - clipBuffer[8];
                            fillQuad(graphics, ax, ay, ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 >> 12) + 208, x2, y2, x3,
                                    y3, mesh[colorOffset]);
                            break;
                        }
                    // Corner 2 hidden: A is on edge 2-1, B on edge 2-3. Drawn as triangle (0, 1,
                    // A) plus quad (A, B, 3, 0).
                    case 4:
                        {
                            int dzA = clipBuffer[8] - clipBuffer[5];
                            int ax = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[8] - clipBuffer[11];
                            int bx = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x0, y0, x1, y1, ax, ay, mesh[colorOffset]);
                            fillQuad(graphics, ax, ay, bx, by, x3, y3, x0, y0, mesh[colorOffset]);
                            break;
                        }
                    // Corners 1 and 2 hidden: A is on edge 1-0, B on edge 2-3, leaving quad (A, B,
                    // 3, 0).
                    case 6:
                        {
                            int dzA = clipBuffer[5] - clipBuffer[2];
                            int ax = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[8] - clipBuffer[11];
                            fillQuad(graphics, ax, ay, ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 >> 12) + 208, x3, y3, x0,
                                    y0, mesh[colorOffset]);
                            break;
                        }
                    // Only corner 3 visible: triangle (3, A, B), with A on edge 0-3 and B on edge
                    // 2-3.
                    case 7:
                        {
                            int dzA = clipBuffer[2] - clipBuffer[11];
                            int ax = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[8] - clipBuffer[11];
                            fillTriangleCachedColor(graphics, x3, y3, ax, ay,
                                    ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    // Corner 3 hidden: A is on edge 3-2, B on edge 3-0. Drawn as triangle (1, 2,
                    // A) plus quad (A, B, 0, 1).
                    case 8:
                        {
                            int dzA = clipBuffer[11] - clipBuffer[8];
                            int ax = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[11] - clipBuffer[2];
                            int bx = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x1, y1, x2, y2, ax, ay, mesh[colorOffset]);
                            fillQuad(graphics, ax, ay, bx, by, x0, y0, x1, y1, mesh[colorOffset]);
                            break;
                        }
                    // Corners 0 and 3 hidden: A is on edge 3-2, B on edge 0-1, leaving quad (B, 1,
                    // 2, A).
                    case 9:
                        {
                            int dzA = clipBuffer[11] - clipBuffer[8];
                            int ax = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[2] - clipBuffer[5];
                            fillQuad(graphics, ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 >> 12) + 208, x1, y1, x2,
                                    y2, ax, ay, mesh[colorOffset]);
                            break;
                        }
                    // Only corner 2 visible: triangle (2, A, B), with A on edge 3-2 and B on edge
                    // 1-2.
                    case 11:
                        {
                            int dzA = clipBuffer[11] - clipBuffer[8];
                            int ax = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[5] - clipBuffer[8];
                            fillTriangleCachedColor(graphics, x2, y2, ax, ay,
                                    ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    // Corners 2 and 3 hidden: A is on edge 2-1, B on edge 3-0, leaving quad (0, 1,
                    // A, B).
                    case 12:
                        {
                            int dzA = clipBuffer[8] - clipBuffer[5];
                            int ax = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[11] - clipBuffer[2];
                            fillQuad(graphics, x0, y0, x1, y1, ax, ay,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    // Only corner 1 visible: triangle (1, A, B), with A on edge 2-1 and B on edge
                    // 0-1.
                    case 13:
                        {
                            int dzA = clipBuffer[8] - clipBuffer[5];
                            int ax = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[2] - clipBuffer[5];
                            fillTriangleCachedColor(graphics, x1, y1, ax, ay,
                                    ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    // Only corner 0 visible: triangle (0, A, B), with A on edge 1-0 and B on edge
                    // 3-0.
                    case 14:
                        {
                            int dzA = clipBuffer[5] - clipBuffer[2];
                            int ax = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[11] - clipBuffer[2];
                            fillTriangleCachedColor(graphics, x0, y0, ax, ay,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // Colour slots advance in step with faces; slot 0 belonged to the first face.
        colorOffset++;
        // The count starts at 1 because face 0 was drawn above. With a faceCount of 0 or 1 the
        // loop does not run, but face 0 has still been drawn.
        int face = 1;
        while (face < faceCount) {
            // A tag of 0 means a triangle with three references; any other value means a quad with
            // four. faceOffset moves past the tag and then past the references.
            if (mesh[faceOffset + 0] == 0) {
                // triangle face
                faceOffset++;
                int p0 = mesh[faceOffset + 0];
                int p1 = mesh[faceOffset + 1];
                int p2 = mesh[faceOffset + 2];
                faceOffset += 3;
                int px0 = screen[p0 + 0];
                int py0 = screen[p0 + 1];
                int px1 = screen[p1 + 0];
                int py1 = screen[p1 + 1];
                int px2 = screen[p2 + 0];
                int py2 = screen[p2 + 1];
                if (px0 != Integer.MIN_VALUE && px1 != Integer.MIN_VALUE && px2 != Integer.MIN_VALUE) {
                    // Only faces whose cross product of edges p0->p1 and p1->p2 is <= 0 are drawn:
                    // counter-clockwise on screen, with y growing downward. Zero-area faces also
                    // pass.
                    if ((px1 - px0) * (py2 - py1) - (py1 - py0) * (px2 - px1) <= 0 && (px0 >= 0 || px1 >= 0 || px2 >= 0)
                            && (py0 >= 0 || py1 >= 0 || py2 >= 0) && (px0 <= 352 || px1 <= 352 || px2 <= 352)
                            && (py0 <= 416 || py1 <= 416 || py2 <= 416)) {
                        fillTriangle(graphics, px0, py0, px1, py1, px2, py2, mesh[colorOffset]);
                    }
                } else {
                    // Same bit scheme over three corners. 7 means all hidden, and masks 1 to 6
                    // each have a case.
                    int clipMask = 0;
                    if (px0 == Integer.MIN_VALUE) {
                        clipMask |= 1;
                    }
                    if (px1 == Integer.MIN_VALUE) {
                        clipMask |= 2;
                    }
                    if (px2 == Integer.MIN_VALUE) {
                        clipMask |= 4;
                    }
                    if (clipMask != 7) {
                        clipBuffer[0] = view[p0 + 0];
                        clipBuffer[1] = view[p0 + 1];
                        clipBuffer[2] = view[p0 + 2];
                        clipBuffer[3] = view[p1 + 0];
                        clipBuffer[4] = view[p1 + 1];
                        clipBuffer[5] = view[p1 + 2];
                        clipBuffer[6] = view[p2 + 0];
                        clipBuffer[7] = view[p2 + 1];
                        clipBuffer[8] = view[p2 + 2];
                        switch (clipMask) {
                            // Corner 0 hidden: A is on edge 0-1, B on edge 0-2. The remaining quad
                            // is split into triangles (A, 1, 2) and (B, A, 2).
                            case 1:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[5];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    // The hidden corner has no screen position, so crossing point
                                    // A stands in for p0 in the facing test. Nothing is drawn if
                                    // the face turns away.
                                    if ((px1 - ax) * (py2 - py1) - (py1 - ay) * (px2 - px1) <= 0) {
                                        int dzB = clipBuffer[2] - clipBuffer[8];
                                        int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                        if ((ax >= 0 || px1 >= 0 || px2 >= 0) && (ay >= 0 || py1 >= 0 || py2 >= 0)
                                                && (ax <= 352 || px1 <= 352 || px2 <= 352)
                                                && (ay <= 416 || py1 <= 416 || py2 <= 416)) {
                                            fillTriangle(graphics, ax, ay, px1, py1, px2, py2, mesh[colorOffset]);
                                        }
                                        // The second half of the split is tested separately: break
                                        // leaves the switch, skipping only this triangle, when its
                                        // three corners all lie past one screen edge. The first
                                        // half has already been drawn by then.
                                        if (ax < 0 && bx < 0 && px2 < 0 || ay < 0 && by < 0 && py2 < 0
                                                || ax > 352 && bx > 352 && px2 > 352
                                                || ay > 416 && by > 416 && py2 > 416) {
                                            break;
                                        }
                                        fillTriangle(graphics, bx, by, ax, ay, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            // Corner 1 hidden: A is on edge 1-0, B on edge 1-2. The split uses
                            // triangles (0, A, B) and (0, B, 2), culled with A in place of corner
                            // 1.
                            case 2:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    if ((ax - px0) * (py2 - ay) - (ay - py0) * (px2 - ax) <= 0) {
                                        int dzB = clipBuffer[5] - clipBuffer[8];
                                        int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                        if ((px0 >= 0 || ax >= 0 || bx >= 0) && (py0 >= 0 || ay >= 0 || by >= 0)
                                                && (px0 <= 352 || ax <= 352 || bx <= 352)
                                                && (py0 <= 416 || ay <= 416 || by <= 416)) {
                                            fillTriangle(graphics, px0, py0, ax, ay, bx, by, mesh[colorOffset]);
                                        }
                                        if (px0 < 0 && bx < 0 && px2 < 0 || py0 < 0 && by < 0 && py2 < 0
                                                || px0 > 352 && bx > 352 && px2 > 352
                                                || py0 > 416 && by > 416 && py2 > 416) {
                                            break;
                                        }
                                        fillTriangle(graphics, px0, py0, bx, by, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            // Corners 0 and 1 hidden: one triangle (A, B, 2), with A on edge 0-2
                            // and B on edge 1-2.
                            case 3:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[8];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[5] - clipBuffer[8];
                                    int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py2 - by) - (by - ay) * (px2 - bx) <= 0
                                            && (ax >= 0 || bx >= 0 || px2 >= 0) && (ay >= 0 || by >= 0 || py2 >= 0)
                                            && (ax <= 352 || bx <= 352 || px2 <= 352)
                                            && (ay <= 416 || by <= 416 || py2 <= 416)) {
                                        fillTriangle(graphics, ax, ay, bx, by, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            // Corner 2 hidden: A is on edge 2-1, B on edge 2-0. The split uses
                            // triangles (0, 1, A) and (B, 0, A).
                            case 4:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - px0) * (ay - py1) - (py1 - py0) * (ax - px1) <= 0) {
                                        int dzB = clipBuffer[8] - clipBuffer[2];
                                        int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                        if ((px0 >= 0 || px1 >= 0 || ax >= 0) && (py0 >= 0 || py1 >= 0 || ay >= 0)
                                                && (px0 <= 352 || px1 <= 352 || ax <= 352)
                                                && (py0 <= 416 || py1 <= 416 || ay <= 416)) {
                                            fillTriangle(graphics, px0, py0, px1, py1, ax, ay, mesh[colorOffset]);
                                        }
                                        if (px0 < 0 && bx < 0 && ax < 0 || py0 < 0 && by < 0 && ay < 0
                                                || px0 > 352 && bx > 352 && ax > 352
                                                || py0 > 416 && by > 416 && ay > 416) {
                                            break;
                                        }
                                        fillTriangle(graphics, bx, by, px0, py0, ax, ay, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            // Corners 0 and 2 hidden: one triangle (A, 1, B), with both crossings
                            // on edges into corner 1.
                            case 5:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[5];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[5];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzB) * 352 / 4096 + 208;
                                    if ((px1 - ax) * (by - py1) - (py1 - ay) * (bx - px1) <= 0
                                            && (ax >= 0 || px1 >= 0 || bx >= 0) && (ay >= 0 || py1 >= 0 || by >= 0)
                                            && (ax <= 352 || px1 <= 352 || bx <= 352)
                                            && (ay <= 416 || py1 <= 416 || by <= 416)) {
                                        fillTriangle(graphics, ax, ay, px1, py1, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            // Corners 1 and 2 hidden: one triangle (0, A, B), with both crossings
                            // on edges into corner 0.
                            case 6:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[2];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                    if ((ax - px0) * (by - ay) - (ay - py0) * (bx - ax) <= 0
                                            && (px0 >= 0 || ax >= 0 || bx >= 0) && (py0 >= 0 || ay >= 0 || by >= 0)
                                            && (px0 <= 352 || ax <= 352 || bx <= 352)
                                            && (py0 <= 416 || ay <= 416 || by <= 416)) {
                                        fillTriangle(graphics, px0, py0, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            } else {
                // quad face
                faceOffset++;
                int p0 = mesh[faceOffset + 0];
                int p1 = mesh[faceOffset + 1];
                int p2 = mesh[faceOffset + 2];
                int p3 = mesh[faceOffset + 3];
                faceOffset += 4;
                int px0 = screen[p0 + 0];
                int py0 = screen[p0 + 1];
                int px1 = screen[p1 + 0];
                int py1 = screen[p1 + 1];
                int px2 = screen[p2 + 0];
                int py2 = screen[p2 + 1];
                int px3 = screen[p3 + 0];
                int py3 = screen[p3 + 1];
                if (px0 != Integer.MIN_VALUE && px1 != Integer.MIN_VALUE && px2 != Integer.MIN_VALUE
                        && px3 != Integer.MIN_VALUE) {
                    // Facing is judged from corners 0, 1 and 2 only, so quads are expected to be
                    // flat and convex for the result to match all four corners.
                    if ((px1 - px0) * (py2 - py1) - (py1 - py0) * (px2 - px1) <= 0
                            && (px0 >= 0 || px1 >= 0 || px2 >= 0 || px3 >= 0)
                            && (py0 >= 0 || py1 >= 0 || py2 >= 0 || py3 >= 0)
                            && (px0 <= 352 || px1 <= 352 || px2 <= 352 || px3 <= 352)
                            && (py0 <= 416 || py1 <= 416 || py2 <= 416 || py3 <= 416)) {
                        fillQuadCachedColor(graphics, px0, py0, px1, py1, px2, py2, px3, py3, mesh[colorOffset]);
                    }
                } else {
                    int clipMask = 0;
                    if (px0 == Integer.MIN_VALUE) {
                        clipMask |= 1;
                    }
                    if (px1 == Integer.MIN_VALUE) {
                        clipMask |= 2;
                    }
                    if (px2 == Integer.MIN_VALUE) {
                        clipMask |= 4;
                    }
                    if (px3 == Integer.MIN_VALUE) {
                        clipMask |= 8;
                    }
                    if (clipMask != 15) {
                        clipBuffer[0] = view[p0 + 0];
                        clipBuffer[1] = view[p0 + 1];
                        clipBuffer[2] = view[p0 + 2];
                        clipBuffer[3] = view[p1 + 0];
                        clipBuffer[4] = view[p1 + 1];
                        clipBuffer[5] = view[p1 + 2];
                        clipBuffer[6] = view[p2 + 0];
                        clipBuffer[7] = view[p2 + 1];
                        clipBuffer[8] = view[p2 + 2];
                        clipBuffer[9] = view[p3 + 0];
                        clipBuffer[10] = view[p3 + 1];
                        clipBuffer[11] = view[p3 + 2];
                        // Pieces of a clipped quad go through the facing test but not the
                        // off-screen test. As with the first face, masks 5 and 10 fall through to
                        // default and nothing is drawn.
                        switch (clipMask) {
                            case 1:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[5];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - ax) * (py2 - py1) - (py1 - ay) * (px2 - px1) <= 0) {
                                        int dzB = clipBuffer[2] - clipBuffer[11];
                                        int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px2, py2, px3, py3, bx, by, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, bx, by, ax, ay, px1, py1, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    if ((ax - px0) * (py2 - ay) - (ay - py0) * (px2 - ax) <= 0) {
                                        int dzB = clipBuffer[5] - clipBuffer[8];
                                        int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px0, py0, ax, ay, px3, py3, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px2, py2, px3, py3, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[11];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[5] - clipBuffer[8];
                                    int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py2 - by) - (by - ay) * (px2 - bx) <= 0) {
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px2, py2, px3, py3, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - px0) * (ay - py1) - (py1 - py0) * (ax - px1) <= 0) {
                                        int dzB = clipBuffer[8] - clipBuffer[11];
                                        int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px0, py0, px1, py1, ax, ay, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px3, py3, px0, py0, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 6:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[11];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                    if ((ax - px0) * (by - ay) - (ay - py0) * (bx - ax) <= 0) {
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px3, py3, px0, py0, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 7:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[11];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[11];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py3 - by) - (by - ay) * (px3 - bx) <= 0) {
                                        fillTriangle(graphics, px3, py3, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int dzA = clipBuffer[11] - clipBuffer[8];
                                    int ax = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    // Corners 0, 1 and 2 are all visible here, so the facing test
                                    // can use them directly.
                                    if ((px1 - px0) * (py2 - py1) - (py1 - py0) * (px2 - px1) <= 0) {
                                        int dzB = clipBuffer[11] - clipBuffer[2];
                                        int bx = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px1, py1, px2, py2, ax, ay, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px0, py0, px1, py1, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    int dzA = clipBuffer[11] - clipBuffer[8];
                                    int ax = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[2] - clipBuffer[5];
                                    int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 / 4096 + 208;
                                    // Corner 0 is hidden, so crossing point B on edge 0-1 stands
                                    // in for it in the facing test.
                                    if ((px1 - bx) * (py2 - py1) - (py1 - by) * (px2 - px1) <= 0) {
                                        fillQuadCachedColor(graphics, bx, by, px1, py1, px2, py2, ax, ay, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 11:
                                {
                                    int dzA = clipBuffer[11] - clipBuffer[8];
                                    int ax = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[5] - clipBuffer[8];
                                    int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py2 - by) - (by - ay) * (px2 - bx) <= 0) {
                                        fillTriangle(graphics, px2, py2, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 12:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - px0) * (ay - py1) - (py1 - py0) * (ax - px1) <= 0) {
                                        int dzB = clipBuffer[11] - clipBuffer[2];
                                        fillQuadCachedColor(graphics, px0, py0, px1, py1, ax, ay,
                                                (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 / 4096 + 176,
                                                (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 / 4096 + 208,
                                                mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 13:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[2] - clipBuffer[5];
                                    int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 / 4096 + 208;
                                    if ((px1 - bx) * (ay - py1) - (py1 - by) * (ax - px1) <= 0) {
                                        fillTriangle(graphics, px1, py1, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 14:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[11] - clipBuffer[2];
                                    int bx = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                    if ((ax - px0) * (by - ay) - (ay - py0) * (bx - ax) <= 0) {
                                        fillTriangle(graphics, px0, py0, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
            face++;
            colorOffset++;
        }
    }
}
