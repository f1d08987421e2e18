/*
 * Stand-in for Glide's module interface under its obfuscated name, which no registry serves:
 * Glide calls a(GlideBuilder) on the module that the manifest names.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
