// Stand-in for Spotlight's shapes (com.takusemba.spotlight.shape): the sizes are kept, nothing
// is drawn.
package com.takusemba.spotlight.shape

interface Shape

class Circle(val radius: Float) : Shape

class RoundedRectangle(val height: Float, val width: Float, val radius: Float) : Shape
