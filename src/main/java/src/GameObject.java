package src;

// Base type of the game's objects and constant tables
public abstract interface GameObject
{
}
