/*
 * Adds no members to its base class c_2; every behaviour is inherited.
 */
package com.belvotro.optochartsplus.help;

public class OCFileProvider extends android.support.v4.a.c_2
{
}
