// Stand-in for Paper's API: the attributes that the plug-in reads.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
