// Stand-in for the engine's runtime: a condition being evaluated.
package Conditions;

public class CCndExtension
{
}
