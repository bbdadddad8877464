/*
 * Sets PREFER_ARGB_8888 as the decode format on the builder passed to a, asking for full-colour
 * ARGB decoding.
 */
package com.mivorio.dev584538.app948331;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
