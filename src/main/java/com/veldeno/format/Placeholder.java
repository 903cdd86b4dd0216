/*
 * Empty class with no fields or methods.
 */
package com.veldeno.format;

public class Placeholder {


}
