// Stand-in for Bukkit's Material: a few block types with their solidity and hardness.
package org.bukkit;

public enum Material {
    AIR(false, 0), GRASS_BLOCK(true, 0.6f), DIRT(true, 0.5f), STONE(true, 1.5f), OAK_PLANKS(true, 2),
    OBSIDIAN(true, 50), BEDROCK(true, -1), BARRIER(true, -1);

    private final boolean solid;
    // A negative hardness marks a block that can't be broken.
    private final float hardness;

    Material(boolean solid, float hardness) {
        this.solid = solid;
        this.hardness = hardness;
    }

    public boolean isSolid() {
        return solid;
    }

    // Every type here is a block.
    public boolean isBlock() {
        return true;
    }

    public float getHardness() {
        return hardness;
    }
}
