/*
 * Accepts file names that start with the prefix plus a dash and end in ".apk", for use as a
 * directory-listing filter.
 */
package app.assetpack;

import java.io.File;
import java.io.FilenameFilter;

public final class ApkFilter implements FilenameFilter {
    public final String prefix;

    public ApkFilter(String str) {
        this.prefix = str;
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        String str2 = this.prefix;
        StringBuilder sb = new StringBuilder(String.valueOf(str2).length() + 1);
        sb.append(str2);
        sb.append("-");
        // With prefix "base", "base-hdpi.apk" passes, but "base.apk" and "base-hdpi.zip" do not.
        return str.startsWith(sb.toString()) && str.endsWith(".apk");
    }
}
