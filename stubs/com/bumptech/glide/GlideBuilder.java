/*
 * Stand-in for Glide's builder as the obfuscated build names it, which no registry serves: g is
 * the decode format that a module may set.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
