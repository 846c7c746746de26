package com.evrovia.bteapi;

/**
 * Every API call reports its status through this. Typed results extend it, so check the code
 * before reading the value.
 */
public interface IBteResult {
    public static final int BTE_RESULT_SUCCESS = 0;
    /**
     * All error codes have the top bit set, so as ints they are negative. For example, 0x80000000
     * is -2147483648 and 0x80000001 is -2147483647. Success is 0.
     */
    public static final int BTE_RESULT_FAILURE = 0x80000000;
    public static final int BTE_RESULT_INVALID_PARAMETER = 0x80000001;
    public static final int BTE_RESULT_ALREADY_OPEN = 0x80000002;
    public static final int BTE_RESULT_NOT_OPEN = 0x80000003;
    public static final int BTE_RESULT_NOT_AUTHORIZED = 0x80000004;
    public static final int BTE_RESULT_INVALID_INDEX = 0x80000005;
    public static final int BTE_RESULT_NOT_FOUND = 0x80000006;
    public static final int BTE_RESULT_ALREADY_ACTIVE = 0x80000007;
    public static final int BTE_RESULT_CANT_CREATE_OBJECT = 0x80000008;
    public static final int BTE_RESULT_NOT_SUPPORTED = 0x80000009;

    // Returns the code which describes the status of the function used to generate some value
    int getCode();

    // Sets the code which describes the status of the function used to generate some value
    void setCode(int valCode);

    /**
     * There are many failure codes. Test isSuccess() or isFailure() instead of comparing getCode()
     * with one constant.
     */
    boolean isSuccess();

    boolean isFailure();

    // Returns true if there is a value for the name.
    boolean hasName();

    // Returns the name of the object found
    String getName();

    // Sets the name for what was requested
    void setName(String value);

    // Returns true if there is a value for the description.
    boolean hasDescription();

    // Returns the description of the error that occurred
    String getDescription();

    // Sets the description of the error that occurred
    void setDescription(String valDescription);

    // Returns true if there is a value for the details.
    boolean hasDetails();

    // Returns the details of the error that occurred
    String getDetails();

    // Sets the details of the error that occurred
    void setDetails(String valDetails);

    void clear();
}
