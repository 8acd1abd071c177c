package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Type of the screens' unused cache-connection field; it has no members.
 */
final class CacheConnectionHolder {
}
