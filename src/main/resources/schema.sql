-- calberia_cms: the tables that the library's SQL uses. Dates of content tables and item_snap are unix seconds.

CREATE TABLE application (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name varchar(200), description text, href varchar(500), loginHref varchar(500),
	script text, username varchar(100), password varchar(100)
);

CREATE TABLE site (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name varchar(200), CreateDate datetime, Type int DEFAULT 0, SiteType int DEFAULT 0, company int DEFAULT 0,
	SiteFolder varchar(500), Url varchar(500), ExternalUrl varchar(1000), TemplateFolder varchar(500),
	BackupFolder varchar(500), FileExt varchar(20), Charset varchar(50), OtherModuleAddress varchar(500),
	ContentChannelSerialNo varchar(100), ImageFolder varchar(500), ImageFolderType int DEFAULT 0, SleepTime int DEFAULT 0
);

CREATE TABLE channel (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name varchar(200), FolderName varchar(200), ImageFolderName varchar(200), SerialNo varchar(100),
	Parent int DEFAULT 0, Type int DEFAULT 0, Type2 int DEFAULT 0, Site int DEFAULT 0, ChannelCode varchar(500),
	OrderNumber int DEFAULT 0, Version int DEFAULT 0, ApproveScheme int DEFAULT 0, MirrorChannels varchar(500)
);

-- the layout of a channel's content table: Channel.Add creates each one LIKE this table
CREATE TABLE content_layout (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	GlobalID int DEFAULT 0, Title varchar(500), SubTitle varchar(500), Keyword varchar(500), Tag varchar(500),
	Summary text, Content mediumtext, Photo varchar(500), photo_source varchar(500), Href varchar(500),
	TotalPage int DEFAULT 1, Category int DEFAULT 0, ChannelCode varchar(500), User int DEFAULT 0, ModifiedUser int DEFAULT 0,
	CreateDate bigint DEFAULT 0, ModifiedDate bigint DEFAULT 0, PublishDate bigint DEFAULT 0, OrderNumber bigint DEFAULT 0,
	Active int DEFAULT 1, Weight int DEFAULT 0, Status int DEFAULT 0, Random int DEFAULT 0, IsPhotoNews int DEFAULT 0,
	Parent int DEFAULT 0
);

CREATE TABLE item_snap (
	GlobalID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Title varchar(500), Keyword varchar(500), Tag varchar(500), ChannelCode varchar(500),
	CreateDate bigint DEFAULT 0, PublishDate bigint DEFAULT 0, ModifiedDate bigint DEFAULT 0,
	ChannelID int DEFAULT 0, ItemID int DEFAULT 0, User int DEFAULT 0, Active int DEFAULT 1,
	OrderNumber bigint DEFAULT 0, Status int DEFAULT 0, SiteId int DEFAULT 0
);

CREATE TABLE document_content (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Channel int, Document int, Content mediumtext, Page int, TotalPage int
);

CREATE TABLE related_doc (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	GlobalID int, RelatedGlobalID int, RelatedChannelID int, RelatedItemID int, RelatedTitle varchar(500),
	RelatedStatus int DEFAULT 0, RelatedOrder int DEFAULT 0
);

CREATE TABLE parent_child_item (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Parent int, Child int, ParentChannelCode varchar(500), ChildChannelCode varchar(500), Type int DEFAULT 0,
	OrderNumber int DEFAULT 0
);

-- linked children; each relation_<channel>_<link channel> and relation2_<channel>_<channel> is made LIKE this table
CREATE TABLE relation_button (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	GlobalID int, ChildGlobalID int, OrderNumber int DEFAULT 0
);

CREATE TABLE recommend (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	GlobalID int, ChildGlobalID int, Type int, ChannelID int, SourceID int, CreateDate bigint, User int,
	ChannelType int DEFAULT 0
);

CREATE TABLE channel_recommend (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Channel int, ChildChannel int, Type int, RelationchannelType int DEFAULT 0
);

CREATE TABLE article_replica (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Title varchar(500), CreateDate datetime, Content mediumtext, Summery text, uid int, globailid int,
	channelid int, Status int, ModifiedUser int
);

CREATE TABLE field_desc (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ChannelID int, Name varchar(100), Description varchar(200), FieldType varchar(50), DataType int DEFAULT 0,
	GroupID int DEFAULT 0, GroupChannel varchar(100), RelationChannelID int DEFAULT 0, Setting text,
	OrderNumber int DEFAULT 0
);

CREATE TABLE field_group (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ChannelID int, Name varchar(100), OrderNumber int DEFAULT 0
);

CREATE TABLE channel_template (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Channel int, TemplateType int, TemplateFile varchar(500), TargetName varchar(200), Label varchar(100),
	Active int DEFAULT 1, CanPublishTime bigint DEFAULT 0
);

CREATE TABLE channel_right (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Channel int, User int, Rights int DEFAULT 0
);

CREATE TABLE parameter (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Code varchar(100) UNIQUE, Content text
);

CREATE TABLE log (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Title varchar(500), Message text, User int DEFAULT 0, Item int DEFAULT 0, LogAction int DEFAULT 0,
	LogType varchar(100), FromType varchar(50), FromKey varchar(100), CreateDate bigint
);

CREATE TABLE userinfo (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name varchar(100), Username varchar(100), Password varchar(100), Tel varchar(50), Role int DEFAULT 0,
	UserGroup int DEFAULT 0, company int DEFAULT 0
);

CREATE TABLE user_group (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name varchar(100), company int DEFAULT 0
);

CREATE TABLE company (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name varchar(200), Status int DEFAULT 0, jurong int DEFAULT 0, JuxianID int DEFAULT 0, JuxianToken varchar(500),
	user varchar(100), phone varchar(50), logo varchar(500), space int DEFAULT 0, ExpireDate datetime NULL
);

CREATE TABLE company_product (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	companyId int, productIds varchar(500)
);

CREATE TABLE publish_scheme (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name varchar(200), Site int, CopyMode int DEFAULT 0, DestFolder varchar(500),
	TenantName varchar(200), CredentialsUserName varchar(200), CredentialsPassword varchar(200), TokenUrl varchar(500),
	TranscodeChannelID int DEFAULT 0
);

CREATE TABLE publish_task (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PublishType int, ChannelID int, ItemID int, UserID int, PublishAllItems int DEFAULT 0,
	ChannelTemplateID int DEFAULT 0, CanPublishTime bigint DEFAULT 0, Status int DEFAULT 0, CreateDate bigint
);

CREATE TABLE publish_item (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	FileName varchar(500), SiteFolder varchar(500), Site int, PublishScheme int, Status int DEFAULT 0,
	CanCopyTime bigint DEFAULT 0, UsedTime int DEFAULT 0, CreateDate bigint
);

CREATE TABLE transcode_server (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name varchar(200), Url varchar(500), Number int DEFAULT 0, Status int DEFAULT 0
);

CREATE TABLE channel_transcode (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Parent int, video_source varchar(500), video_source_folder varchar(500), duration int DEFAULT 0,
	Status2 int DEFAULT 0, Active int DEFAULT 1, OrderNumber int DEFAULT 0, reason varchar(1000)
);
