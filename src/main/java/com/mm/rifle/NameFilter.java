/*
 * Single-method test that accepts or rejects a name string.
 */
package com.mm.rifle;

public interface NameFilter
{
    boolean accept(String name);
}
