-- Tables that the module's raw SQL names, in their plainest working form (H2, MSSQLServer mode).
CREATE TABLE t_hsas_salaryfile (
    fid BIGINT PRIMARY KEY,
    fboid BIGINT DEFAULT 0,
    fnumber VARCHAR(100) DEFAULT ' ',
    fsourcevid BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1) DEFAULT '0',
    fdatastatus CHAR(1) DEFAULT '1',
    fstatus CHAR(1) DEFAULT 'C',
    fdepempid BIGINT DEFAULT 0,
    fpersonid BIGINT DEFAULT 0,
    femployeeid BIGINT DEFAULT 0,
    ffirstbsed DATETIME
);
CREATE TABLE t_hsas_salaryfile_b (
    fid BIGINT PRIMARY KEY,
    fchangereasonid BIGINT DEFAULT 0,
    flaborrelrecordid BIGINT DEFAULT 0,
    fpernontspropid BIGINT DEFAULT 0,
    fempentrelid BIGINT DEFAULT 0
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
    fid BIGINT PRIMARY KEY,
    frecordid BIGINT DEFAULT 0,
    fcalpersonid BIGINT DEFAULT 0,
    fcalstatus VARCHAR(10) DEFAULT ' ',
    ffailtype VARCHAR(50) DEFAULT ' ',
    ffailmsg VARCHAR(2000) DEFAULT ' ',
    ferrorelement VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_hsas_paydetail_a (
    fid BIGINT PRIMARY KEY,
    fcalpersonid BIGINT DEFAULT 0,
    fsvcdaemoninstid BIGINT DEFAULT 0,
    flockuuid VARCHAR(100) DEFAULT ' ',
    foperate VARCHAR(100) DEFAULT ' '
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

CREATE TABLE t_hsas_approvebillent (
    fcaltableid BIGINT,
    fauditstatus VARCHAR(1)
);
