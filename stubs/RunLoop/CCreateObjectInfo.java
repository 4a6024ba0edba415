// Stand-in for the engine's runtime: the creation details of an object.
package RunLoop;

public class CCreateObjectInfo
{
}
