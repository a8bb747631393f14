/*
 * Declares an empty class with no members or behavior of its own.
 */
package com.melrevo.qingquvideo.aspect

class CheckLoginAspect
