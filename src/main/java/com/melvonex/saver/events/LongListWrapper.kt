/*
 * Class whose constructor takes an ArrayList of Long values and declares no members.
 */
package com.melvonex.saver.events

class LongListWrapper(list: ArrayList<Long>)
