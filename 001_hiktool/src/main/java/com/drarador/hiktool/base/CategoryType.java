/*
 * Names four device categories; the constants are lowercase, so name() returns lowercase text.
 */
package com.drarador.hiktool.base;

public enum CategoryType {
    face, vehicle, camera, perimeter
}
