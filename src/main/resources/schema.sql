-- Tables that the module's raw SQL names, in their plainest working form (H2, MSSQLServer mode).
CREATE TABLE t_hsas_salaryfile (
    fid BIGINT PRIMARY KEY,
    fboid BIGINT DEFAULT 0,
    fnumber VARCHAR(100) DEFAULT ' ',
    fsourcevid BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1) DEFAULT '0',
    fdatastatus CHAR(1) DEFAULT '1',
    fstatus CHAR(1) DEFAULT 'C'
);
CREATE TABLE t_hsas_acctmodifybillent (
    fentryid BIGINT PRIMARY KEY,
    fsalaryfilevid BIGINT DEFAULT 0,
    fpercontactid BIGINT
);
CREATE TABLE t_hsas_depemp (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ',
    fiscurrentversion CHAR(1) DEFAULT '1'
);
CREATE TABLE t_hsas_empposorgrelhr (
    fid BIGINT PRIMARY KEY,
    fboid BIGINT DEFAULT 0,
    fdepempid BIGINT DEFAULT 0,
    fnumber VARCHAR(100) DEFAULT ' ',
    fiscurrentversion CHAR(1) DEFAULT '1'
);
CREATE TABLE t_hsas_caldetail (
    frecordid BIGINT,
    fcalstatus VARCHAR(10),
    ffailtype VARCHAR(50),
    ferrorelement VARCHAR(255),
    ffailmsg VARCHAR(2000)
);
CREATE TABLE t_hsas_calmessage (
    frecordid BIGINT,
    fcalpersonid BIGINT,
    fformulaid BIGINT,
    fmessage VARCHAR(2000)
);
CREATE TABLE t_hsas_caltipmessage (
    frecordid BIGINT,
    ftype VARCHAR(50),
    fmessage VARCHAR(2000)
);
