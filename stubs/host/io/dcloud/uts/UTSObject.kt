// Stand-in for the host runtime's base classes of script objects and of JSON objects passed from JavaScript.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject : UTSObject()
