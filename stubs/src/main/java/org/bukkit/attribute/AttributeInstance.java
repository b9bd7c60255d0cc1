// Stand-in for Paper's API: an attribute's value on an entity.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final double value;

    public AttributeInstance(double value) { this.value = value; }

    public double getValue() { return value; }
}
