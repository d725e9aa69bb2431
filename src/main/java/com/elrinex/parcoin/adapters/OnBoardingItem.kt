/*
 * Holds one onboarding page: an image resource id, a title and a description.
 */
package com.elrinex.parcoin.adapters

class OnBoardingItem(var image: Int, var title: String, var description: String)
