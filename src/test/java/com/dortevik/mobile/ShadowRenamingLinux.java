/*
 * Stand-in for the device's rename(2): under Robolectric, libcore's native Linux.rename is a silent no-op, so
 * android.system.Os.rename would leave the file where it was. This adds rename, done atomically with java.nio,
 * to Robolectric's own shadow of libcore.io.Linux.
 */
package com.dortevik.mobile;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowRenamingLinux extends ShadowLinux {
    @Implementation protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new ErrnoException("rename", OsConstants.EIO, error);
        }
    }
}
