/*
 * Declares a class with no properties or methods.
 */
package com.pritador.instalib.models

class MediaLikersResponseModel
