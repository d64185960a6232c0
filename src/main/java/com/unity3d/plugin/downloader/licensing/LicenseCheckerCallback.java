/*
 * Receives a license check's result: allow when licensed, dontAllow otherwise.
 */
package com.unity3d.plugin.downloader.licensing;

public interface LicenseCheckerCallback
{
    void allow();

    void dontAllow();
}
