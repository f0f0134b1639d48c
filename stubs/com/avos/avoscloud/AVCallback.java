// Stands in for the SDK's common callback base: lets the local store hand a result to any callback type.
package com.avos.avoscloud;

abstract class AVCallback {
    abstract void internalDone(Object value, AVException e);
}
