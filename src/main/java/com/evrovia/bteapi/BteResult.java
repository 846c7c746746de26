package com.evrovia.bteapi;

/**
 *
 * Standard result object for BteApi method calls.
 * Default results define the following data:
 *
 * code = Available standard result codes include:
 *      INVALID_PARAMETER (0x80000001)
 *      ALREADY_OPEN (0x80000002)
 *      NOT_OPEN (0x80000003)
 *      NOT_AUTHORIZED (0x80000004)
 *      INVALID_INDEX (0x80000005)
 *      NOT_FOUND (0x80000006)
 *      ALREADY_ACTIVE (0x80000007)
 *      CANT_CREATE (0x80000008)
 *      SUCCESS (0)
 *
 * name        = Nickname for the results allowing easy recognition.
 *      Default names are defined for the standard result codes.
 *
 * description = Longer explanation for the results.
 *      Optional but highly suggested.
 *
 * details     = More technical details associated with the results,
 *              including the contents of a generated exception.
 *      Optional.
 *
 */

public class BteResult implements IBteResult {

    // The status code for the executed method call.
    protected int code;

    // A nickname for the result.
    // Default allows names to be defined for standard result codes.
    protected String name = "";

    // A longer explanation for the result.
    protected String description = "";

    // A public method for accessing the status code.
    //
    @Override
    public int getCode() {
        return this.code;
    }

    // A public method for accessing the result name.
    // Returns default names for standard result codes
    //      if no custom name was defined.
    //
    @Override
    public String getName() {
        // An empty name, including one set to null through setName, falls back to the standard
        // name for the current code.
        return name.isEmpty() ? getDefaultName() : name;
    }

    // A public method for accessing the result description.
    //
    @Override
    public String getDescription() {
        return this.description;
    }

    // A public method for accessing the result details.
    //
    @Override
    public String getDetails() {
        return this.details;
    }

    // The more technical details associated with the results,
    //      including the contents of a generated exception.
    protected String details = "";

    // A public method for setting the status code.
    //
    @Override
    public void setCode(int code) {
        this.code = code;
    }

    // A public method for setting the result name.
    //
    @Override
    public void setName(String name) {
        // Null is stored as an empty string, so the has*() checks and getName() can call isEmpty()
        // without a null check.
        if (name == null)
            this.name = "";
        else
            this.name = name;
    }

    // A public method for setting the result description.
    //
    @Override
    public void setDescription(String description) {
        if (description == null)
            this.description = "";
        else
            this.description = description;
    }

    // A public method for setting the result details.
    //
    @Override
    public void setDetails(String details) {
        if (details == null)
            this.details = "";
        else
            this.details = details;
    }

    // A public method for clearing/resetting the object for re-use.
    // Success/fail status code is cleared (set to 0).
    // Strings are emptied.
    //
    @Override
    public void clear() {
        // Code 0 counts as success, so a cleared result reads as "Success".
        this.code = BTE_RESULT_SUCCESS;
        this.name = "";
        this.description = "";
        this.details = "";
    }

    // A public method for checking if result is a success or failure.
    // There is a finer distinction available by checking the status code directly.
    //
    @Override
    public boolean isSuccess() {
        // Bit 31 is the failure bit, so any negative code fails. For example, 0x80000006 fails,
        // while 0 or 5 succeeds.
        return (this.code & 0x80000000) == 0;
    }
    @Override
    public boolean isFailure() {
        return (this.code & 0x80000000) != 0;
    }

    // Public methods for checking if name, description or details are filled.
    //
    @Override
    public boolean hasName() {
        return !this.name.isEmpty();
    }
    @Override
    public boolean hasDescription() {
        return !this.description.isEmpty();
    }
    @Override
    public boolean hasDetails() {
        return !this.details.isEmpty();
    }

    // A private method for looking up default result names.
    //
    private String getDefaultName() {
        // Codes with no name here fall back on the sign bit; for example, 3 gives "Unnamed
        // success".
        return this.code == BTE_RESULT_SUCCESS
                ? "Success"
                : this.code == BTE_RESULT_FAILURE
                ? "Failure"
                : this.code == BTE_RESULT_INVALID_PARAMETER
                ? "Invalid Parameter"
                : this.code == BTE_RESULT_ALREADY_OPEN
                ? "Already Open"
                : this.code == BTE_RESULT_NOT_OPEN
                ? "Not Open"
                : this.code == BTE_RESULT_NOT_AUTHORIZED
                ? "Not Authorized"
                : this.code == BTE_RESULT_INVALID_INDEX
                ? "Invalid Index"
                : this.code == BTE_RESULT_NOT_FOUND
                ? "Not Found"
                : this.code == BTE_RESULT_ALREADY_ACTIVE
                ? "Already Active"
                : this.code == BTE_RESULT_CANT_CREATE_OBJECT
                ? "Can't Create Object"
                : isSuccess()
                ? "Unnamed success"
                : "Unnamed failure";
    }
}
