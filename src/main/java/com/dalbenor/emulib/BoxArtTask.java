/*
 * Declares an empty interface with no members.
 */
package com.dalbenor.emulib;

interface BoxArtTask {}
