/*
 * Stand-in for Glide's decode formats as the obfuscated build uses them, which no registry serves.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
