package com.fennomex.songs.PrincessShahrzad;

/**
 * The library's view of the resources that aapt makes: AspectRatioImageView reads its attributes
 * through this class.
 */
public final class LibraryR
{
    public static final class styleable
    {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
