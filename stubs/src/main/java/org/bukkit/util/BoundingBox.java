// Stand-in for Paper's API: an axis-aligned box, min inclusive and max exclusive.
package org.bukkit.util;

public final class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public boolean contains(Vector v) {
        return v.getX() >= minX && v.getX() < maxX && v.getY() >= minY && v.getY() < maxY && v.getZ() >= minZ && v.getZ() < maxZ;
    }
}
