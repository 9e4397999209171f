// Stand-in for an obfuscated Firebase Dynamic Links internal type (not served): only named as a field type by zzb.
package com.google.android.gms.internal.firebase_dynamic_links;

public interface zzd {
}
